package citizen.printer;

import java.util.EventListener;

/** Receives the data a device (the scanner) sends. */
public interface DataEventHandler extends EventListener {
    void onDataEvent(byte[] data);
}
