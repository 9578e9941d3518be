/*
 * Opens a connection over TCP port 9210 or Bluetooth and keeps it as a PrinterThreads object in
 * connection. It hands that object the two ConnectionListener fields, which forward events to
 * listener and statusListener. A connection that is already held makes open return 1001, so close
 * must run before reconnecting. close stops the threads and clears connection.
 */
package printer;

import android.util.Log;

import app.diagnostics.FileLogger;

import errors.PrinterException;

import citizen.printer.DataEventHandler;
import citizen.printer.StatusListener;


public abstract class PrinterHandle {
    /**
     * open uses timeout for mode 0 and readTimeout for modes 1 and 2.
     */
    public int timeout;
    public int readTimeout;
    public int writeTimeout;
    public PrinterThreads connection;
    public String errorMessage;
    /**
     * Both listener fields are volatile, so a change made from another thread is visible to
     * ConnectionListener's next read.
     */
    public volatile DataEventHandler listener;
    public volatile StatusListener statusListener;
    public ConnectionListener statusEvents;
    public ConnectionListener dataEvents;
    public FileLogger logger;

    public PrinterHandle() {
        super();
    }

    /**
     * Modes 0, 1 and 2 connect. Any other mode returns 1101 without connecting, even though mode 3
     * picks writeTimeout. Timeouts below 1000 ms are raised to 1000.
     */
    public final int open(final int mode, final String address) {
        int timeout;
        switch (mode) {
            default: {
                timeout = 8000;
                break;
            }
            case 3: {
                timeout = this.writeTimeout;
                break;
            }
            case 2:
            case 1: {
                timeout = this.readTimeout;
                break;
            }
            case 0: {
                timeout = this.timeout;
                break;
            }
        }
        this.errorMessage = "";
        int result;
        try {
            // A connection that is already held returns 1001 and is left untouched.
            if (this.connection != null) {
                result = 1001;
            }
            else {
                final PrinterConnector printerConnector = new PrinterConnector((byte)16);
                if (timeout < 1000) {
                    timeout = 1000;
                }
                try {
                    switch (mode) {
                        case 0: {
                            // Fixed TCP port for this connection class; callers cannot change it.
                            result = printerConnector.connectTcp(9210, address, timeout);
                            break;
                        }
                        case 1: {
                            result = printerConnector.connectBluetooth(address, false, timeout);
                            break;
                        }
                        case 2: {
                            result = printerConnector.connectBluetooth(address, true, timeout);
                            break;
                        }
                        default: {
                            result = 1101;
                            break;
                        }
                    }
                }
                catch (PrinterException ex) {
                    // Subcodes 60001 and 60003 give 1004 and 1005 with no message. Other subcodes
                    // store the exception text and give 1003, and each case is logged.
                    final int subCode = ex.subCode;
                    if (subCode == 60001) {
                        result = 1004;
                    }
                    else if (subCode == 60003) {
                        result = 1005;
                    }
                    else {
                        this.errorMessage = ex.getMessage();
                        result = 1003;
                    }
                    Log.e("CSJPOSLib",
                            new StringBuilder(String.valueOf(ex.getMessage())).append(" (").append(ex.code).append(",")
                            .append(ex.subCode).append(")").toString());
                }
                if (result == 0) {
                    final PrinterThreads threads = new PrinterThreads(printerConnector);
                    this.connection = threads;
                    // The references are copied at this point, so ConnectionListener objects
                    // assigned to this handle after open do not reach the running threads.
                    threads.statusEvents = this.statusEvents;
                    threads.dataEvents = this.dataEvents;
                    ((port.PrinterPort) threads.port).callback = null;
                }
            }
        }
        catch (Exception ex) {
            // Any other exception records its text, runs close and reports 1104.
            Log.e("CSJPOSLib", ex.toString());
            this.errorMessage = ex.toString();
            this.close();
            result = 1104;
        }
        return result;
    }

    public final int close() {
        int result = 1002;
        try {
            final PrinterThreads connection = this.connection;
            int status;
            if (connection != null) {
                // If stopThreads throws, the catch below logs it, connection stays set, and the
                // result is 1002.
                connection.stopThreads();
                status = 0;
            }
            else {
                status = 1002;
            }
            if (status == 0) {
                this.connection = null;
            }
            result = status;
        }
        catch (Exception ex) {
            Log.e("CSJPOSLib", ex.toString());
        }
        return result;
    }
}
