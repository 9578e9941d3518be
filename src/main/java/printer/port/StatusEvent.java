package printer.port;

/** A status (2001 online, 2002 offline) queued by a port for the status worker. */
public final class StatusEvent {
    /**
     * Final, so an event cannot change after it is queued.
     */
    public final int status;

    public StatusEvent(int status) {
        this.status = status;
    }
}
