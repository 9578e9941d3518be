/*
 * Opens and closes one PrinterPort, reached over TCP or Bluetooth through a PrinterConnector and
 * kept in device. A held device makes open return 1001, so close must run before the port is
 * opened again. open picks a timeout by mode, connects, and turns connector failures into result
 * codes and errorMessage text. It wraps the connector in a PrinterPort only on result 0. close
 * sends the PrinterPort probe, closes the underlying port and clears device.
 */
package printer;

import android.util.Log;

import app.diagnostics.FileLogger;

import java.nio.charset.Charset;
import java.util.SortedMap;

import errors.PrinterException;

public abstract class PrinterConnectionBase {
    /**
     * Fixed TCP port that open uses for mode 0.
     */
    public static final int defaultPort = 9200;
    public static final int defaultTimeout = 1000;
    public static final SortedMap charsets;
    public String errorMessage;

    static {
        charsets = Charset.availableCharsets();
    }
    /**
     * open uses timeout for mode 0, readTimeout for modes 1 and 2, and writeTimeout for mode 3.
     */
    public int timeout;
    public int readTimeout;
    public int writeTimeout;
    public String encoding;
    public PrinterPort device;
    public FileLogger logger;

    public PrinterConnectionBase() {
        super();
    }
    /**
     * Maps a connector error code to a result code: 108 gives 1102, 111 gives 1104, and 106 gives
     * 1101 like any other code.
     */
    public static int mapErrorCode(final int code) {
        switch (code) {
            default: {
                return 1101;
            }
            case 108: {
                return 1102;
            }
            case 111: {
                return 1104;
            }
            case 106: {
                return 1101;
            }
        }
    }

    /**
     * mode picks the transport: 0 is TCP on port 9200, and 1 and 2 are Bluetooth with a different
     * flag. Any other mode returns 1101 without connecting. The timeout depends on the mode, is 8000
     * ms by default, and is raised to at least 1000 ms.
     */
    public final int open(final int mode, final String address) {
        final int port = PrinterConnectionBase.defaultPort;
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
        // Cleared on every call, so a message left by an earlier failure does not outlive this
        // attempt.
        this.errorMessage = "";
        int result;
        try {
            // A device that is already held returns 1001 and is left untouched.
            if (this.device != null) {
                result = 1001;
            }
            else {
                final PrinterConnector printerConnector = new PrinterConnector((byte)8);
                // The floor is applied after the mode's timeout is chosen, so a readTimeout of 300
                // in mode 1 connects with 1000 ms.
                if (timeout < PrinterConnectionBase.defaultTimeout) {
                    timeout = PrinterConnectionBase.defaultTimeout;
                }
                try {
                    switch (mode) {
                        case 0: {
                            result = printerConnector.connectTcp(port, address, timeout);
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
                    // Subcodes 60001 and 60003 give 1004 and 1005 and record no message. Any other
                    // subcode stores the exception text in errorMessage and gives 1003. All three
                    // cases are logged.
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
                // Only a successful connect creates the PrinterPort, built with the current
                // encoding; on failure device stays null.
                if (result == 0) {
                    this.device = new PrinterPort(this.encoding, printerConnector);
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

    /**
     * Returns 0 after releasing a held device and 1002 when none is held. An unexpected exception
     * also returns 1002, with device left as it was.
     */
    public final int close() {
        int result = 1002;
        try {
            final PrinterPort device = this.device;
            int status;
            if (device != null) {
                try {
                    // Waits up to about 500 ms for a reply to the probe. A failure is ignored so
                    // that closing goes ahead when the printer is unresponsive.
                    device.waitForResponse(500L);
                }
                catch (Exception ex) {}
                final Object port = device.port;
                if (port != null) {
                    try {
                        if (((port.PrinterPort) port).isOpen()) {
                            ((port.PrinterPort) device.port).close((byte)8);
                        }
                    }
                    catch (Exception ex) {}
                    // The port reference is dropped only once the port reports closed.
                    if (!((port.PrinterPort) device.port).isOpen()) {
                        device.port = null;
                    }
                }
                // The status is 0 whenever a device was held, even if the probe or the port close
                // failed.
                status = 0;
            }
            else {
                status = 1002;
            }
            if (status == 0) {
                this.device = null;
            }
            result = status;
        }
        catch (Exception ex) {
            Log.e("CSJPOSLib", ex.toString());
        }
        return result;
    }
}
