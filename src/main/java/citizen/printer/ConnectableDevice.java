package citizen.printer;

import app.diagnostics.FileLogger;

import printer.ConnectionListener;
import printer.PrinterHandle;

/**
 * Connect is logged the same way as for the printer, and errorMessage is cleared only while
 * logging is on.
 */
public final class ConnectableDevice extends PrinterHandle {
    /**
     * Connects within 4000 ms, reads and writes within 8000 ms; events go to the listeners through
     * two ConnectionListeners, logged by its own "CSJPOSLibS" logger.
     */
    public ConnectableDevice() {
        super();
        this.timeout = 4000;
        this.readTimeout = 8000;
        this.writeTimeout = 8000;
        this.statusEvents = new ConnectionListener(this);
        this.dataEvents = new ConnectionListener(this);
        this.logger = new FileLogger("CSJPOSLibS");
    }

    public final int connectDevice(int type, String value) {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            logger.logCall("connect", Integer.valueOf(type), value);
        }
        int code = this.open(type, value);
        if (logger.enabled) {
            String failureMessage = this.errorMessage;
            this.errorMessage = "";
            logger.logResultWithDetail("connect", code, failureMessage);
        }
        return code;
    }
}
