/*
 * Holds one query's datasource, credentials, whitespace-normalized SQL, name, parameter list and
 * optional cache id, and acts as a key through equals and hashCode. The fields are set only in the
 * constructor, so toString and hashCode compute their results once and cache them. The static
 * hashCode2 gives a second hash that ignores case and uses only datasource, SQL and parameter
 * values. getCacheId falls back to the cached hashCode when no id was supplied.
 */
package coldfusion.sql;

import java.io.Serializable;
import java.util.Iterator;

public class QueryDetails implements Serializable {

    //for db connection
    private String dsname;
    private String username;
    private String password;

    private String sql;
    private String name;
    /**
     * Built lazily by toString from dsname, sql, name, username and password; parameters are not
     * part of it.
     */
    private String combined;
    private ParameterList paramList;

    /**
     * Zero means not yet computed, so a query whose real hash is 0 is recomputed on every call.
     */
    private int hashcode;
    private int hashcode2;

    private String cacheId;

    public QueryDetails(String dsname, String sql, String name, String username, String password, ParameterList paramList, String cacheId) {
        this.dsname = dsname;
        // sql must not be null, since replaceAll would throw; "SELECT *\n\t FROM t" becomes
        // "SELECT * FROM t", so queries that differ only in whitespace compare equal.
        this.sql = trim(sql);
        this.name = name;
        this.username = username;
        this.password = password;
        this.paramList = paramList;
        this.cacheId = cacheId;
    }

    private String trim(String sql) {
        //removing all the white spaces/new line chars in sql and replacing by a single space.
        return sql.replaceAll("\\s+", " ");
    }

    public String getDsname() {
        return dsname;
    }

    public String getSql() {
        return sql;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public ParameterList getParamList() {
        return paramList;
    }

    public String toString(){
        if(combined == null) {
            // Null fields appear as the text "null" in the result.
            combined = dsname + sql + name + username +password;
        }
        return combined;
    }

    /**
     * returns a hashCode of the datasource, sql string, name, credentials and
     * parameters of the query; the result is cached once computed.
     */
   public int hashCode() {
       if(hashcode != 0 ) {
            return hashcode;
       }
       // Each field folds in as result = 29 * result + fieldHash, with 0 for null.
       int result = (dsname != null ? dsname.hashCode() : 0);
        result = 29 * result + (sql != null ? sql.hashCode() : 0);
        result = 29 * result + (name != null ? name.hashCode() : 0);
        result = 29 * result + (username != null ? username.hashCode() : 0);
        result = 29 * result + (password != null ? password.hashCode() : 0);
        result = 29 * result + (paramList != null ? paramList.hashCode() : 0);
        hashcode = result;
       return hashcode;
   }

    public static int hashCode2(String sql, String dsname, ParameterList paramList) {
       int result = (dsname != null ? dsname.toLowerCase().hashCode() : 0);
	result = 29 * result + (sql != null ? sql.toLowerCase().hashCode() : 0);
        // sum of the hash codes of all non-null parameter values
        int paramHash = 0;
        if (paramList != null) {
            for (Iterator itr = paramList.getAllParameters().iterator(); itr.hasNext();) {
	            Parameter param = (Parameter) itr.next();
                    // Summing makes the total independent of parameter order; values A, B and B, A
                    // give the same paramHash.
                    if (param != null && param.value != null) {
                        paramHash += param.value.hashCode();
                    }
            }
        }
	result = 29 * result + paramHash;
	return result;
   }



   public boolean equals(Object o) {
       if (this == o) return true;
       if (o == null || getClass() != o.getClass()) return false;

       QueryDetails that = (QueryDetails) o;

       if (dsname != null ? !dsname.equals(that.dsname) : that.dsname != null) return false;
       // Unlike the other fields, a null name never matches, so two distinct instances without a
       // name are unequal.
       if(name == null || !name.equals(that.name)) return false;
        // sql is never null here because the constructor's trim would already have thrown.
        if (!sql.equals(that.sql)) return false;
       if (username != null ? !username.equals(that.username) : that.username != null) return false;
       if (password != null ? !password.equals(that.password) : that.password != null) return false;
       if (paramList != null ? !paramList.equals(that.paramList) : that.paramList != null) return false;

       return true;
   }

    /**
     * checks whether both queries have equal parameter lists, or both have none.
     */
    public boolean hasSameParams(QueryDetails cDetails) {
       if(paramList == null && cDetails.paramList == null) {
           return true;
       } else if(paramList != null && cDetails.paramList != null) {
           return paramList.equals(cDetails.paramList);
       }
       return false;
    }

    public int getHashcode2() {
        return hashCode2(sql, dsname, paramList);
    }


    public String getCacheId() {
        // With no cacheId and a hashCode of -123, the id is "-123".
        return cacheId != null ? cacheId : hashCode()+"";
    }
}
