/*
 * Tracks whether a lifecycle owner sits between ON_START and ON_STOP by setting started on the
 * shared PollingHost; other events leave it unchanged.
 */
package app.printer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class StartStopObserver implements LifecycleEventObserver {
    public final PollingHost host;

    public StartStopObserver(PollingHost host) {
        this.host = host;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        PollingHost host = this.host;

        if (event == Lifecycle.Event.ON_START) {
            host.started = true;
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            host.started = false;
        }
    }
}
