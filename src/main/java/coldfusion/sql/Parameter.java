package coldfusion.sql;

import java.io.Serializable;

/**
 * A value bound to a query's placeholder. Parameters of equal values are equal.
 */
public class Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    public Object value;

    public Parameter(Object value) {
        this.value = value;
    }

    public boolean equals(Object o) {
        return o instanceof Parameter && (value == null ? ((Parameter) o).value == null : value.equals(((Parameter) o).value));
    }

    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
