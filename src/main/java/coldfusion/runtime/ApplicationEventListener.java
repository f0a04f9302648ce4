package coldfusion.runtime;

/**
 * A server part told when applications start and stop.
 */
public interface ApplicationEventListener {

    /**
     * A new application is about to run its onApplicationStart.
     */
    public void beforeApplicationStart(ApplicationScope app);

    /**
     * A new application has run its onApplicationStart.
     */
    public void onApplicationStart(ApplicationScope app);

    /**
     * An application is about to stop.
     */
    public void beforeApplicationStop(ApplicationScope app);

    /**
     * An application has stopped and run its onApplicationEnd.
     */
    public void onApplicationStop(ApplicationScope app);

    /**
     * A running application's settings have changed.
     */
    public void onApplicationChange(ApplicationScope app);
}
