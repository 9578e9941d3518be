package app.printer;

/**
 * Holds whether its lifecycle owner is started, from ON_START until ON_STOP; StartStopObserver
 * keeps it up to date so that polling can check it without querying the lifecycle.
 */
public class PollingHost {
    /**
     * Defaults to false, so polling sees the owner as not started until ON_START arrives.
     */
    public boolean started;
}
