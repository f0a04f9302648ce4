package coldfusion.rds;

/**
 * An RDS request as its command sees it: the credentials the client sent.
 */
public interface RdsRequest {

    public String getUserName();

    public String getPassword();
}
