/*
 * Adds a logged connect to PrinterHandle: it returns the status of the inherited open unchanged
 * and, when logging is on, logs errorMessage and clears it.
 */
package citizen.printer;

import app.diagnostics.FileLogger;

import printer.PrinterHandle;

public final class ConnectableDevice extends PrinterHandle {
    public final int connectDevice(int type, String address) {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            logger.logCall("connect", Integer.valueOf(type), address);
        }
        int code = this.open(type, address);
        if (logger.enabled) {
            String failureMessage = this.errorMessage;
            this.errorMessage = "";
            logger.logResultWithDetail("connect", code, failureMessage);
        }
        return code;
    }
}
