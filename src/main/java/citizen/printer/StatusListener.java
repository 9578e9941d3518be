/*
 * Declares the callback that delivers a status update as an int event type.
 */
package citizen.printer;

import java.util.EventListener;

public interface StatusListener extends EventListener {
    void onStatusUpdateEvent(int eventType);
}
