/*
 * Owns at most one BasePrinter driver and offers open, close and print calls that report every
 * outcome as an integer code instead of throwing. open connects through a PrinterConnector by TCP,
 * Bluetooth or USB and picks the driver class from the connector's protocolType. It then runs
 * initialize, reset and prepare in that order. The print calls need an open driver and return 1002
 * without one. They translate PrinterException through mapErrorCode, and any other exception
 * becomes 1104.
 */
package printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import app.diagnostics.FileLogger;

import errors.PrinterException;

import printer.driver.EscPosPrinter;

import java.nio.charset.Charset;
import java.util.SortedMap;

public abstract class PrinterFacade {
    /**
     * Fixed TCP port that open uses for mode 0.
     */
    public static final int defaultPort = 9100;
    public static final int defaultTimeout = 1000;
    public static final SortedMap charsets;
    public String errorMessage;
    /**
     * timeout serves mode 0 and readTimeout serves modes 1 and 2. writeTimeout is used for mode 3,
     * both as the chosen timeout and as the value passed to connectUsb.
     */
    public int timeout;
    public int readTimeout;
    public int writeTimeout;
    public BasePrinter driver;
    public String encoding;
    public FileLogger logger;
    public Context context;

    static {
        charsets = Charset.availableCharsets();
    }
    /**
     * Only code 114 looks at subCode. For example, (114, 203) gives 1202, while (114, 205) and
     * (106, anything) both give 1101.
     */
    public static int mapErrorCode(final int code, final int subCode) {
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
            case 112: {
                return 1105;
            }
            case 109: {
                return 1103;
            }
            case 114: {
                switch (subCode) {
                    default: {
                        return 1101;
                    }
                    case 207: {
                        return 1203;
                    }
                    case 203: {
                        return 1202;
                    }
                    case 201: {
                        return 1201;
                    }
                    case 206: {
                        return 1204;
                    }
                }
            }
        }
    }

    public final int open(final int mode, final String address) {
        final int port = PrinterFacade.defaultPort;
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
            // A driver that is already open returns 1001 and is left untouched.
            if (this.driver != null) {
                result = 1001;
            }
            else {
                final PrinterConnector printerConnector = new PrinterConnector((byte)1);
                // The floor only changes the local timeout, which feeds the TCP and Bluetooth
                // connects.
                if (timeout < PrinterFacade.defaultTimeout) {
                    timeout = PrinterFacade.defaultTimeout;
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
                        case 3: {
                            // USB receives writeTimeout as stored, so the 1000 ms floor above does
                            // not apply to it; a writeTimeout of 200 reaches connectUsb as 200.
                            result = printerConnector.connectUsb(this.context, this.writeTimeout);
                            break;
                        }
                        default: {
                            result = 1101;
                            break;
                        }
                    }
                }
                catch (PrinterException ex) {
                    // Subcodes 60001 and 60003 give 1004 and 1005 with no message. Any other
                    // subcode stores the exception text and gives 1003, and every case is logged.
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
                    // protocolType 2 selects PosPrinter; any other value selects the EscPosPrinter
                    // class of this package.
                    this.driver = printerConnector.protocolType == 2
                            ? new PosPrinter(this.encoding, printerConnector)
                            : new printer.EscPosPrinter(this.encoding, printerConnector);
                    // A PrinterException from any of the three setup steps closes the driver and
                    // turns the successful connect into 1003.
                    try {
                        this.driver.initialize();
                        this.driver.reset();
                        this.driver.prepare();
                    }
                    catch (PrinterException ex) {
                        this.close();
                        result = 1003;
                    }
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
     * The driver is dropped only when its close returns 0; any other status is returned and the
     * driver is kept. Without a driver the result is 1002, and an unexpected exception also gives
     * 1002.
     */
    public final int close() {
        int result = 1002;
        try {
            final BasePrinter driver = this.driver;
            int status;
            if (driver != null) {
                status = driver.close();
            }
            else {
                status = 1002;
            }
            if (status == 0) {
                this.driver = null;
            }
            result = status;
        }
        catch (Exception ex) {
            Log.e("CSJPOSLib", ex.toString());
        }
        return result;
    }

    /**
     * Chooses a mode from flags and prints bitmap through the driver, with -1 as the second
     * argument. It returns 0 on success, 1002 without a driver, and mapped or 1104 codes on
     * failure.
     */
    public final int printImage(final Bitmap bitmap, final int flags) {
        int result;
        try {
            // keeps the PrinterException handler below legal for a call that may throw it undeclared
            if (false) {
                throw (PrinterException) null;
            }
            final EscPosPrinter printer = this.driver;
            if (printer != null) {
                // Bit 0 keeps mode 1 and overrides the other bits. Otherwise 2, 8 and 0x100 are
                // tried in that order and yield 2, 8 and 16. For example, flags 0x0A gives 2, 0x09
                // gives 1, and 0 also gives 1.
                int mode = 1;
                // result is set before the call, so a throw from printImage replaces it in the
                // handlers below.
                result = 0;
                // An upper nibble of exactly 0x20 turns the flag off. For example, flags = 0x22 prints
                // with mode 2 and false.
                final boolean invert = (flags & 0xF0) != 32;
                if ((flags & 1) != 1) {
                    if ((flags & 2) == 2) {
                        mode = 2;
                    }
                    else if ((flags & 8) == 8) {
                        mode = 8;
                    }
                    else if ((flags & 0x100) == 256) {
                        mode = 16;
                    }
                }
                printer.printImage(bitmap, -1, mode, invert);
            }
            else {
                result = 1002;
            }
        }
        catch (PrinterException ex) {
            // Driver errors come back as codes through mapErrorCode instead of escaping to the
            // caller.
            result = mapErrorCode(ex.code, ex.subCode);
        }
        catch (Exception ex) {
            // Anything other than a PrinterException, such as a runtime failure inside the driver,
            // reports 1104.
            result = 1104;
        }
        return result;
    }

    /**
     * Validates width and then asks the driver to store the bitmap file at path under number. It
     * uses the same code scheme as printImage: 0, 1002, mapped codes or 1104.
     */
    public final int storeNVBitmap(final int number, int width, final int mode, final String path) {
        int result;
        try {
            // keeps the PrinterException handler below legal for a call that may throw it undeclared
            if (false) {
                throw (PrinterException) null;
            }
            final EscPosPrinter printer = this.driver;
            if (printer != null) {
                // -11 passes through, any other negative width becomes 1101, and widths of zero or
                // more pass unchanged. For example, -5 returns 1101 and 384 reaches storeBitmap.
                if (width != -11) {
                    if (width < 0) {
                        width = 1101;
                    }
                }
                else {
                    width = -11;
                }
                // The call returns without printing here, and this also happens for a width passed
                // in as 1101.
                if (width == 1101) {
                    return width;
                }
                result = 0;
                // A low nibble of 8 in mode selects 8, any other value selects 4, and an upper
                // nibble of 0x20 turns the flag off. For example, mode = 0x28 gives 8 and false.
                printer.storeBitmap(number, path, width, (mode & 0xF) == 8 ? 8 : 4, (mode & 0xF0) != 32);
            }
            else {
                // No driver open gives 1002.
                result = 1002;
            }
        }
        catch (PrinterException ex) {
            result = mapErrorCode(ex.code, ex.subCode);
        }
        catch (Exception ex2) {
            // Any non-PrinterException failure reports 1104.
            result = 1104;
        }
        return result;
    }
}
