/*
 * Unchecked exception carrying the cause of a failed REST method dispatch.
 */
package coldfusion.rest.method.dispatch;

public class CFRestException extends RuntimeException {
    
    public CFRestException(Throwable th){
        super(th);
    }
    
}
