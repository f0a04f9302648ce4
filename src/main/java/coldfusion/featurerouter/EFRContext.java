package coldfusion.featurerouter;

/**
 * A request's state in the edition, kept on the request's thread: whether it holds the edition's
 * feature lock, and how many of its threads still run. The lock is given back, and the state
 * dropped from the thread, once the request and all its threads have ended.
 */
public class EFRContext {

    private static final ThreadLocal<EFRContext> current = new ThreadLocal<EFRContext>();

    private boolean enterpriseLockTaken;
    private boolean requestEnded;
    private int cfThreads;

    public static EFRContext getThreadLocal() {
        return current.get();
    }

    public static void setThreadLocal(EFRContext ctx) {
        if (ctx == null)
            current.remove();
        else
            current.set(ctx);
    }

    public synchronized boolean isEnterpriseLockTaken() {
        return enterpriseLockTaken;
    }

    public synchronized void setEnterpriseLockTaken(boolean taken) {
        enterpriseLockTaken = taken;
    }

    public synchronized void onRequestThreadEnd() {
        setThreadLocal(null);
        requestEnded = true;
        releaseWhenDone();
    }

    public synchronized void onCFThreadCreated() {
        cfThreads++;
    }

    /**
     * The count taken when the thread was made already keeps the lock for it.
     */
    public void onCFThreadStarted() {
    }

    public synchronized void onCFThreadEnd() {
        cfThreads--;
        releaseWhenDone();
    }

    private void releaseWhenDone() {
        if (requestEnded && cfThreads == 0 && enterpriseLockTaken) {
            enterpriseLockTaken = false;
            FeatureRouter.getInstance().getServerEdition().releaseEnterpriseFeatureLock();
        }
    }
}
