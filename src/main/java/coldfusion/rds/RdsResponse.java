package coldfusion.rds;

/**
 * The reply to an RDS request: an error, or the metadata the command adds.
 */
public interface RdsResponse {

    /**
     * The error code and message; data, when not null, is added as metadata.
     */
    public void setError(int code, String message, Object data);

    /**
     * The error of a command that threw: code -1 and the Throwable's text.
     */
    public void setError(Throwable th);

    public void addMetaData(String data);
}
