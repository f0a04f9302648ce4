package coldfusion.flash.messaging.io;

/**
 * The state of a remote call of component functions on the current thread.
 */
public class RemotingContext {

    private static final ThreadLocal<RemotingContext> current = new ThreadLocal<RemotingContext>();

    private boolean skipLicenseCheck;

    public static RemotingContext getCurrent() {
        return current.get();
    }

    public static void setCurrent(RemotingContext context) {
        current.set(context);
    }

    /**
     * Marks calls the server makes itself, not a remote client's, while they run.
     */
    public void setSkipLicenseCheck(boolean skipLicenseCheck) {
        this.skipLicenseCheck = skipLicenseCheck;
    }
}
