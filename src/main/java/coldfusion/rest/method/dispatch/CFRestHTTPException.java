package coldfusion.rest.method.dispatch;

/**
 * An error of a component function whose caller asked for HTML: it is answered with an HTML page
 * (see CFExceptionMapper).
 */
public class CFRestHTTPException extends CFRestException {

    public CFRestHTTPException(Throwable th) {
        super(th);
    }
}
