/*
 * Relays data and status events to the listeners registered on the owning PrinterHandle. When the
 * owner's logger has both of its flags set, it also writes each forwarded event as one line, with
 * data shown as two-digit hex bytes.
 */
package printer;

import app.diagnostics.FileLogger;

import java.util.EventListener;

public final class ConnectionListener implements EventListener {
    public final PrinterHandle owner;

    public ConnectionListener(final PrinterHandle owner) {
        this.owner = owner;
    }

    /**
     * Nothing is forwarded or logged when no listener is set, because the logging step sits inside
     * the listener check.
     */
    public final void onDataEvent(final byte[] data) {
        if (this.owner.listener != null) {
            this.owner.listener.onDataEvent(data);
            final FileLogger logger = this.owner.logger;
            if (logger.enabled && logger.logEnabled) {
                final String prefix = String.format("EVENT         %s :  ", "DataEvent");
                final StringBuilder builder = new StringBuilder();
                for (int i = 0; i < data.length; i++) {
                    // Each byte adds two hex digits and a space, so the bytes 0x1B and 0x40 log as
                    // "1B 40 ".
                    builder.append(String.format("%02X ", Byte.valueOf(data[i])));
                }
                final String hex = builder.toString();
                logger.writeLine(new StringBuilder(String.valueOf(prefix)).append(hex).toString());
            }
        }
    }

    public final void onStatusUpdateEvent(final int status) {
        if (this.owner.statusListener != null) {
            this.owner.statusListener.onStatusUpdateEvent(status);
            final FileLogger logger = this.owner.logger;
            if (logger.enabled && logger.logEnabled) {
                final String prefix = String.format("EVENT         %s :  ", "StatusUpdateEvent");
                logger.writeLine(new StringBuilder(String.valueOf(prefix)).append(status).toString());
            }
        }
    }
}
