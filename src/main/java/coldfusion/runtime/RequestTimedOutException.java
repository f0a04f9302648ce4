package coldfusion.runtime;

/**
 * The request ran past its time limit; tagName names the tag that found it.
 */
public class RequestTimedOutException extends ApplicationException {

    public String tagName;

    public RequestTimedOutException(String tagName) {
        this.tagName = tagName;
    }
}
