/*
 * Wraps a printer driver held in the inherited `driver` field and exposes each printer operation
 * as a method that returns an int status instead of throwing. Most methods share one shape: log
 * the call when the FileLogger is enabled, return 1002 when no driver is attached, run the driver
 * call, turn a PrinterException into a status with PrinterFacade.mapErrorCode and any other
 * exception into 1104, then log the result. The Context stored by setContext is handed to the
 * ScanContext in searchCitizenPrinter. The name accepted by setEncoding is passed to the driver
 * when one is attached and is kept in the encoding field either way. printerCheck, queryState,
 * setEncoding, printBitmap, setNVBitmap, connectPrinter and disconnectPrinter have no local try,
 * so failures inside their base or driver calls reach the caller as thrown.
 */
package citizen.printer;

import android.content.Context;
import android.graphics.Bitmap;

import app.diagnostics.FileLogger;
import app.discovery.FoundDevice;
import app.scan.PrinterProtocol;
import app.scan.ScanContext;

import printer.BasePrinter;
import printer.PrinterFacade;
import printer.driver.EscPosPrinter;
import errors.PrinterException;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.SortedMap;

public final class CitizenPrinter extends PrinterFacade {

    // Default connection settings
    {
        // Instance initializers run after super() and before the constructor body, so these values
        // replace whatever the PrinterFacade constructor set. The null logger is then replaced in
        // the constructor.
        timeout = 4000;
        readTimeout = 8000;
        writeTimeout = 8000;
        context = null;
        errorMessage = "";
        encoding = "";
        logger = null;
    }

    /**
     * Creates the printer facade with its own "CSJPOSLib" logger.
     */
    public CitizenPrinter() {
        super();
        // Every public method reads logger.enabled without a null check, so the logger must be
        // assigned here before any of them can run.
        this.logger = new FileLogger("CSJPOSLib");
    }

    /**
     * `transactionPrint(int)` — dispatches to {@code EscPosPrinter.manageBuffer(mode)}.
     */
    public final int transactionPrint(int printNumber) {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            logger.logCall("transactionPrint", Integer.valueOf(printNumber));
        }
        // The status starts at 0 because the return value of manageBuffer is not used. Success is
        // signalled only by the call returning without an exception.
        int code = 0;
        try {
            EscPosPrinter device = this.driver;
            if (device != null) {
                device.manageBuffer(printNumber);
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            // Both the main code and the sub-code of the exception go into the mapping, so the
            // same code with different sub-codes can produce different statuses.
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            code = 1104;
        }

        if (logger.enabled) {
            logger.logResult("transactionPrint", code);
        }

        return code;
    }

    /**
     * `setPageModeHorizontalPosition()` — sets `EscPosPrinter.firstOffset = 0`
     * when areaMode == 2. Throws 106 when areaMode is not 2.
     */
    public final int setPageModeHorizontalPosition() {
        // The status starts at 1104 so that a non-printer exception leaves it there. Unlike most
        // methods, this one writes no call-entry log line, only the property-set line at the end.
        int code = 1104;

        try {
            EscPosPrinter device = this.driver;
            if (device != null) {
                if (device.areaMode == 2) {
                    device.firstOffset = 0;
                    code = 0;
                } else {
                    // This exception is caught by the handler just below, so callers receive
                    // mapErrorCode(106, 0) as a status rather than a thrown exception.
                    throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.", 0);
                }
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            // code stays 1104
        }

        FileLogger logger = this.logger;
        if (logger.enabled) {
            // The value "0" is logged with the status, whether or not the reset happened.
            logger.logPropertySet("PageModeHorizontalPosition", Integer.toString(0), code);
        }

        return code;
    }

    /**
     * `connect(int, String)` — connect to the printer.
     */
    public final int connectPrinter(int portType, String address) {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            logger.logCall("connect", Integer.valueOf(portType), address);
        }
        // The status from the inherited open is returned unchanged.
        int code = this.open(portType, address);
        if (logger.enabled) {
            // errorMessage is read and reset to empty only when logging is on, so it is not
            // repeated in the next connect log. With logging off, any message stays in the field.
            String failureReason = this.errorMessage;
            this.errorMessage = "";
            logger.logResultWithDetail("connect", code, failureReason);
        }
        return code;
    }

    /**
     * `pageModePrint(int)` — dispatches to {@code EscPosPrinter.setJobMode(control)}.
     */
    public final int pageModePrint(int printNumber) {
        FileLogger logger = this.logger;
        int code = 0;
        if (logger.enabled) {
            logger.logCall("pageModePrint", Integer.valueOf(printNumber));
        }

        try {
            EscPosPrinter device = this.driver;
            if (device != null) {
                // The argument is passed unchanged to setJobMode. As in transactionPrint, success
                // is the absence of an exception.
                device.setJobMode(printNumber);
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            code = 1104;
        }

        if (logger.enabled) {
            logger.logResult("pageModePrint", code);
        }
        return code;
    }

    /**
     * `setPageModePrintArea(String)` — passes the area string to
     * EscPosPrinter.setArea(value).
     */
    public final int setPageModePrintArea(String areaPosition) {
        int code = 1104;

        try {
            EscPosPrinter device = this.driver;
            if (device != null) {
                device.setArea(areaPosition);
                // The status becomes 0 only if setArea returns without throwing. The area string
                // is logged as given even when it was rejected.
                code = 0;
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            // code stays 1104
        }

        FileLogger logger = this.logger;
        if (logger.enabled) {
            logger.logPropertySet("PageModePrintArea", areaPosition, code);
        }

        return code;
    }

    /**
     * `readData(int[], int)` — reads from the input buffer via
     * EscPosPrinter.readBuffer(timeout). result[0] holds the status.
     */
    public final byte[] readData(int[] result, int timeout) {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            logger.logCall("readData", Integer.valueOf(timeout));
        }

        // result must be non-null with at least one element, because this write happens outside
        // the try. The status is reset first so that a value left from an earlier call is never
        // reported.
        result[0] = 0;
        // On every failure path the caller gets this zero-length array back, together with a
        // non-zero result[0].
        byte[] data = new byte[0];

        try {
            BasePrinter device = this.driver;
            if (device != null) {
                data = device.readBuffer(timeout);
            } else {
                result[0] = 1002;
            }
        } catch (PrinterException e) {
            result[0] = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            result[0] = 1104;
        }

        if (logger.enabled) {
            logger.logResult("readData", result[0]);
        }

        return data;
    }

    /**
     * `unitFeed(int)` — dispatches to {@code BasePrinter.setUnitFeed(feedUnit)}.
     */
    public final int setUnitFeed(int feedUnit) {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            logger.logCall("unitFeed", Integer.valueOf(feedUnit));
        }

        int code = 1104;
        try {
            BasePrinter device = this.driver;
            if (device != null) {
                // Here the driver's own return value becomes the status, so a driver-level error
                // that is returned rather than thrown passes through without mapping.
                code = device.setUnitFeed(feedUnit);
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            // code stays 1104
        }

        if (logger.enabled) {
            logger.logResult("unitFeed", code);
        }

        return code;
    }

    /**
     * `cutPaper()` — sends the paper-cut escape sequence {@code "\u001b|90fP"}.
     */
    public final int cutPaper() {
        FileLogger logger = this.logger;
        int code = 0;
        if (logger.enabled) {
            // The logged parameter -4 is a fixed value, because the method itself takes no
            // arguments.
            logger.logCall("cutPaper", Integer.valueOf(-4));
        }

        try {
            EscPosPrinter device = this.driver;
            if (device != null) {
                // The fixed sequence goes through the driver's text path (printText) rather than
                // through a dedicated cut call, so the driver is what interprets it.
                device.printText(new String("\u001b|90fP"));
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            code = 1104;
        }

        if (logger.enabled) {
            logger.logResult("cutPaper", code);
        }

        return code;
    }

    /**
     * `setContext(Context)` — stores the {@link Context} used for device
     * access; a null value yields 1101.
     */
    public final int setContext(Context context) {
        FileLogger logger = this.logger;
        int code = 0;
        if (logger.enabled) {
            logger.logCall("setContext", "[Context]");
        }

        // A null context is rejected with 1101 and the previously stored context is kept.
        if (context == null) {
            code = 1101;
        } else {
            // This context is later assigned to the ScanContext created in searchCitizenPrinter.
            this.context = context;
        }

        if (logger.enabled) {
            logger.logResult("setContext", code);
        }

        return code;
    }

    /**
     * `printerCheck()` — delegates to {@code BasePrinter.printerCheck()} and
     * returns its value directly.
     */
    public final int printerCheck() {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            logger.logCall("printerCheck");
        }

        // No try block here, so an exception from printerCheck reaches the caller instead of
        // becoming 1104.
        BasePrinter device = this.driver;
        int status;
        if (device != null) {
            status = device.printerCheck();
        } else {
            // With no driver, the status is 1002 as elsewhere, but no error mapping is applied on
            // any path of this method.
            status = 1002;
        }

        if (logger.enabled) {
            logger.logResult("printerCheck", status);
        }

        return status;
    }

    /**
     * `printText(Int, Int, Int, String)` — dispatches to
     * {@code BasePrinter.printStyledText(alignment, style, size, text)}.
     */
    public final int printText(int alignment, int style, int size, String text) {
        FileLogger logger = this.logger;
        int code = 1104;
        if (logger.enabled) {
            // The text is passed separately from the "[See below]" placeholder, together with
            // alignment, style and size, so the logger can write it as a detail block.
            logger.logCallWithDetail("printText", text, "[See below]", alignment, style, size);
        }

        try {
            BasePrinter device = this.driver;
            if (device != null) {
                code = device.printStyledText(alignment, style, size, text);
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            // code stays 1104
        }

        if (logger.enabled) {
            logger.logResult("printText", code);
        }

        return code;
    }

    /**
     * `disconnect()` — defers to {@link PrinterFacade#close()}.
     */
    public final int disconnectPrinter() {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            logger.logCall("disconnect");
        }

        // The status from the inherited close is returned unchanged and is logged under the name
        // "disconnect".
        int code = this.close();
        if (logger.enabled) {
            logger.logResult("disconnect", code);
        }

        return code;
    }

    /**
     * `markFeed()` — dispatches to {@code EscPosPrinter.markFeed()}.
     */
    public final int markFeed() {
        FileLogger logger = this.logger;
        int code = 0;
        if (logger.enabled) {
            // The logged 2 is a fixed value. The driver call below is formFeed, which takes no
            // argument.
            logger.logCall("markFeed", Integer.valueOf(2));
        }

        try {
            EscPosPrinter device = this.driver;
            if (device != null) {
                device.formFeed();
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            code = 1104;
        }

        if (logger.enabled) {
            logger.logResult("markFeed", code);
        }

        return code;
    }

    /**
     * `openDrawer(int)` — dispatches to {@code BasePrinter.openDrawer(drawer)}.
     */
    public final int openDrawer(int drawer) {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            // The drawer number is logged together with a fixed 1. Only the drawer number reaches
            // the driver.
            logger.logCall("openDrawer", Integer.valueOf(drawer), Integer.valueOf(1));
        }

        int code = 1104;
        try {
            BasePrinter device = this.driver;
            if (device != null) {
                code = device.openDrawer(drawer);
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            // code stays 1104
        }

        if (logger.enabled) {
            logger.logResult("openDrawer", code);
        }

        return code;
    }

    /**
     * `printBarCode()` — prints the fixed barcode "123456789012" via
     * {@code EscPosPrinter.printBarcode(value, symbology, height, width,
     * alignment, textPosition)}.
     */
    public final int printBarCode() {
        FileLogger logger = this.logger;
        int code = 0;
        if (logger.enabled) {
            // All barcode arguments are fixed literals, so every call prints the same data
            // "123456789012". The logged values are literals as well, written independently of the
            // ones passed to the driver below.
            logger.logCall("printBarCode", "123456789012", Integer.valueOf(101), Integer.valueOf(64), Integer.valueOf(4), Integer.valueOf(1), Integer.valueOf(2));
        }

        try {
            EscPosPrinter device = this.driver;
            if (device != null) {
                device.printBarcode("123456789012", 101, 64, 4, -2, -13);
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            code = 1104;
        }

        if (logger.enabled) {
            logger.logResult("printBarCode", code);
        }

        return code;
    }

    /**
     * `printBitmap(Bitmap, Int)` — dispatches to {@code printImage(bitmap, mode)}.
     */
    public final int printBitmap(Bitmap bitmap, int mode) {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            // The -11 and 0 in the log line are fixed values. Only bitmap and mode are passed on.
            logger.logCall("printBitmap", "[Bitmap]", Integer.valueOf(-11), Integer.valueOf(0), Integer.valueOf(mode));
        }

        // printImage is inherited and not wrapped in a try, so its status or exception reaches the
        // caller directly.
        int code = this.printImage(bitmap, mode);
        if (logger.enabled) {
            logger.logResult("printBitmap", code);
        }

        return code;
    }

    /**
     * `printData(byte[])` — writes raw bytes via `BasePrinter.writeBytes(byte[])`;
     * with parameter tracing on, the bytes are logged as a hex dump.
     */
    public final int printData(byte[] data) {
        FileLogger logger = this.logger;
        // A call line is written only when both enabled and logEnabled are set. The hex dump is
        // added only when detailEnabled is also set.
        if (logger.enabled && logger.logEnabled) {
            String message = String.format("METHOD call   %s", "printData").concat("([See below])");
            if (logger.detailEnabled) {
                String hexDump;
                if (data != null) {
                    StringBuilder builder = new StringBuilder();
                    for (int index = 0; index < data.length; index++) {
                        // %02X formats a Byte as unsigned, so -1 prints as "FF". For example, ten
                        // bytes 00..09 give "00 01 02 03 04 05 06 07  08 09 ", with a double space
                        // after the eighth byte and a trailing space. The 32nd byte ends its row
                        // with CRLF instead.
                        builder.append(String.format("%02X", Byte.valueOf(data[index])));
                        // 32 bytes per line, grouped by 8
                        if ((index & 0x1f) == 31) {
                            builder.append("\r\n");
                        } else {
                            builder.append((index & 7) == 7 ? "  " : " ");
                        }
                    }
                    hexDump = builder.toString();
                } else {
                    hexDump = "";
                }
                String header = message.concat("\r\n-----------------Parameter Detail----------------------");
                // When data is null or empty, the dump is empty and the header is followed
                // directly by the closing rule, with no blank line.
                message = (!hexDump.isEmpty() ? header.concat("\r\n") : header).concat(hexDump)
                        .concat("\r\n-------------------------------------------------------");
            }
            logger.writeLine(message);
        }

        int code = 1104;
        try {
            BasePrinter device = this.driver;
            if (device != null) {
                // data is passed through even when null, and the driver's return value becomes the
                // status.
                code = device.writeBytes(data);
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            // code stays 1104
        }

        if (logger.enabled) {
            logger.logResult("printData", code);
        }

        return code;
    }

    /**
     * `searchCitizenPrinter(Int, Int, IntArray)` — runs a {@code ScanContext}
     * search and converts the found devices. {@code portType == 0} fills the
     * primary name/address pair, anything else the secondary pair.
     * result[0] receives the status code.
     */
    public final PrinterProtocol[] searchCitizenPrinter(int portType, int searchTime, int[] result) {
        String detail = "";
        FileLogger logger = this.logger;
        if (logger.enabled) {
            logger.logCall("searchCitizenPrinter", Integer.valueOf(portType), Integer.valueOf(searchTime));
        }

        // The search writes its status into this local array, which is then copied into the
        // caller's result. result must have at least one element.
        int[] status = new int[1];
        PrinterProtocol[] discovered;
        try {
            ScanContext scanner = new ScanContext();
            // The context is the one stored by setContext, or null if setContext never succeeded,
            // because the initializer sets it to null.
            scanner.context = context;
            scanner.search(portType, searchTime, status);
            result[0] = status[0];
            if (status[0] == 0) {
                // The devices are read from a static field of ScanContext, not from the scanner
                // instance. A null value there is treated as an empty list.
                FoundDevice[] devices = ScanContext.devices;
                if (devices == null) {
                    devices = new FoundDevice[0];
                }
                int length = devices.length;
                discovered = new PrinterProtocol[length];
                for (int index = 0; index < length; index++) {
                    // Each entry fills one name/address pair and sets the other pair to the
                    // literal "", which the logging loop below relies on.
                    PrinterProtocol entry = new PrinterProtocol(6);
                    discovered[index] = entry;
                    if (portType == 0) {
                        FoundDevice device = devices[index];
                        entry.primaryName = device.name;
                        // For portType 0, the primary address is taken from the device's kind
                        // field, not from its address field.
                        entry.primaryAddress = device.kind;
                        entry.secondaryAddress = "";
                        entry.secondaryName = "";
                    } else {
                        entry.primaryName = "";
                        entry.primaryAddress = "";
                        FoundDevice device = devices[index];
                        entry.secondaryAddress = device.address;
                        entry.secondaryName = device.name;
                    }
                }
            } else {
                discovered = new PrinterProtocol[0];
            }
        } catch (Exception e) {
            // Any exception, including one thrown after result[0] was already copied, replaces the
            // status with 1104 and returns an empty array.
            result[0] = 1104;
            discovered = new PrinterProtocol[0];
        }

        if (logger.enabled) {
            // Device details are logged only on success. On failure the detail string stays "".
            if (result[0] == 0) {
                detail = "";
                for (int index = 0; index < discovered.length; index++) {
                    StringBuilder builder;
                    Object address;
                    // This is a reference comparison against the literal "" used when the entries
                    // were built, and it selects which pair to print. For example, a portType 0
                    // entry named "P1" with kind "BT" appends CRLF, a space, "P1" padded to 15
                    // characters, two spaces, then "BT".
                    if (discovered[index].primaryName != "") {
                        builder = new StringBuilder(String.valueOf(detail));
                        builder.append("\r\n ");
                        builder.append(String.format("%-15s", discovered[index].primaryName));
                        builder.append("  ");
                        address = discovered[index].primaryAddress;
                    } else {
                        builder = new StringBuilder(String.valueOf(detail));
                        builder.append("\r\n ");
                        builder.append(discovered[index].secondaryName);
                        builder.append("  ");
                        address = discovered[index].secondaryAddress;
                    }
                    detail = builder.append((String) address).toString();
                }
            }
            logger.logResultWithDetail("searchCitizenPrinter", result[0], detail);
        }

        return discovered;
    }

    /**
     * {@code setEncoding(String)} — validates the encoding name against
     * {@link PrinterFacade#charsets} (matching either a canonical name or
     * an alias), applies it via {@code BasePrinter.setCharset} and stores it in
     * the {@code address} field.
     *
     * <p>Error codes:
     * <pre>
     *   0     OK
     *   1101  unknown encoding
     * </pre>
     */
    public final int setEncoding(String enc) {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            logger.logCall("setEncoding", enc);
        }

        int code = 0;
        SortedMap charsets = PrinterFacade.charsets;
        boolean matched = false;

        // Canonical names are checked first and aliases only if none matched. String.equals makes
        // both checks case-sensitive, so a name is accepted only if it is spelled exactly like a
        // canonical name or an alias in the map.
        Iterator iterator = charsets.values().iterator();
        while (iterator.hasNext()) {
            if (((Charset) iterator.next()).name().equals(enc)) {
                matched = true;
                break;
            }
        }

        if (!matched) {
            Iterator aliasIterator = charsets.values().iterator();
            while (aliasIterator.hasNext()) {
                for (String alias : ((Charset) aliasIterator.next()).aliases()) {
                    if (alias.equals(enc)) {
                        matched = true;
                        break;
                    }
                }
                if (matched) {
                    break;
                }
            }
        }

        if (!matched) {
            // On a miss, neither the driver nor the encoding field is touched, so the previous
            // encoding stays in effect.
            code = 1101;
        } else {
            BasePrinter device = this.driver;
            if (device != null) {
                // setCharset is not inside a try, so its exceptions propagate. Without a driver,
                // the name is still kept in the encoding field below.
                device.setCharset(enc);
            }
            this.encoding = enc;
        }

        if (logger.enabled) {
            logger.logResult("setEncoding", code);
        }

        return code;
    }

    /**
     * {@code setNVBitmap(int, int, int, String)} — registers an NV bitmap via the
     * base implementation; the result is logged as "setNVBitmapLib".
     */
    public final int setNVBitmap(int number, int width, int mode, String path) {
        FileLogger logger = this.logger;

        if (logger.enabled) {
            // The log line orders the arguments as number, path, width, mode, which differs from
            // the parameter order.
            logger.logCall("setNVBitmap", Integer.valueOf(number), path, Integer.valueOf(width), Integer.valueOf(mode));
        }

        // storeNVBitmap is inherited and has no local try, so its status or exception reaches the
        // caller. The result is logged under a different name, "setNVBitmapLib".
        int code = this.storeNVBitmap(number, width, mode, path);

        if (logger.enabled) {
            logger.logResult("setNVBitmapLib", code);
        }

        return code;
    }

    /**
     * {@code printNVBitmap(int)} — dispatches to {@code BasePrinter.printNVBitmap(number)}.
     */
    public final int printNVBitmap(int number) {
        FileLogger logger = this.logger;
        int code = 1104;

        if (logger.enabled) {
            logger.logCall("printNVBitmap", Integer.valueOf(number));
        }

        try {
            BasePrinter device = this.driver;
            if (device != null) {
                // The driver's return value is the status, so a driver-level error code passes
                // through without mapping.
                code = device.printNVBitmap(number);
            } else {
                code = 1002;
            }

        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);

        } catch (Exception e) {
            code = 1104;

        }

        if (logger.enabled) {
            logger.logResult("printNVBitmap", code);
        }

        return code;
    }

    /**
     * {@code status()} — returns {@code BasePrinter.queryState()}, or 0 when
     * no printer is connected.
     */
    public final int queryState() {
        FileLogger logger = this.logger;
        int code = 0;

        if (logger.enabled) {
            logger.logCall("status");
        }

        BasePrinter device = this.driver;

        if (device != null) {
            // No try block here, so an exception from queryState reaches the caller.
            code = device.queryState();

        }

        if (logger.enabled) {
            logger.logResult("status", code);
        }

        return code;
    }

    /**
     * {@code clearOutput()} — dispatches to {@code EscPosPrinter.clearState()}.
     */
    public final int clearOutput() {
        FileLogger logger = this.logger;
        int code = 0;

        if (logger.enabled) {
            logger.logCall("clearOutput");
        }

        try {
            EscPosPrinter device = this.driver;
            if (device != null) {
                // clearState's return value, if any, is ignored. Only exceptions change the status
                // from 0.
                device.clearState();
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            code = 1104;
        }

        if (logger.enabled) {
            logger.logResult("clearOutput", code);
        }
        return code;
    }

    /**
     * `setPageModeVerticalPosition()` — sets `EscPosPrinter.leadingFeed = 0`
     * when areaMode == 2. Throws 106 when areaMode is not 2.
     */
    public final int setPageModeVerticalPosition() {
        FileLogger logger = this.logger;
        int code = 1104;

        try {
            EscPosPrinter device = this.driver;
            if (device != null) {
                if (device.areaMode == 2) {
                    // The offset is reset only when areaMode is 2. The log line records "0"
                    // regardless of the outcome.
                    device.leadingFeed = 0;

                    code = 0;

                } else {
                    throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.", 0);
                }
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);

        } catch (Exception e) {
            // code stays 1104
        }

        if (logger.enabled) {
            logger.logPropertySet("PageModeVerticalPosition", Integer.toString(0), code);
        }

        return code;
    }

    /**
     * `printQRCode(int, int, int, String)` — positions 0, 1 and 2 map to -1, -2
     * and -3, a negative position yields 1101; any other value is passed as is.
     */
    public final int printQRCode(int size, int errorCorrection, int position, String data) {
        FileLogger logger = this.logger;
        int code;

        if (logger.enabled) {
            logger.logCall("printQRCode", data, Integer.valueOf(size), Integer.valueOf(errorCorrection), Integer.valueOf(position));
        }

        try {
            EscPosPrinter device = this.driver;
            if (device != null) {

                // Worked cases: position 1 becomes -2, position 5 stays 5, and position -3 becomes
                // the marker 1101, which yields status 1101 without any driver call.
                int qrPosition = position;
                switch (position) {
                    case 0:
                        qrPosition = -1;
                        break;
                    case 1:
                        qrPosition = -2;
                        break;
                    case 2:
                        qrPosition = -3;
                        break;
                    default:
                        if (position < 0) {
                            qrPosition = 1101;
                        }
                }

                if (qrPosition != 1101) {
                    // qrLevel is set before printing and keeps the new value even if
                    // printBarcode throws.
                    device.qrLevel = errorCorrection;
                    try {
                        // The symbology 204 and the trailing -11 are fixed. size goes into the
                        // fourth argument and the mapped position into the fifth.
                        device.printBarcode(data, 204, 1, size, qrPosition, -11);
                    } catch (PrinterException e) {
                        throw e;
                    } catch (Exception e) {
                        // Non-printer exceptions from printBarcode are rewrapped as code 111, so
                        // the outer handler returns mapErrorCode(111, 0) for them instead of 1104.
                        throw new PrinterException(111, "The device can not perform the requested operation", 0);
                    }
                    code = 0;
                } else {
                    code = 1101;
                }
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);
        } catch (Exception e) {
            code = 1104;
        }

        if (logger.enabled) {
            logger.logResult("printQRCode", code);
        }

        return code;
    }

    /**
     * `watermarkPrint(int)` — dispatches to `BasePrinter.printWatermark(value)`.
     */
    public final int printWatermark(int logoId) {
        FileLogger logger = this.logger;
        int code = 0;

        if (logger.enabled) {
            // Only logoId reaches the driver. The four trailing values in the log line are fixed.
            logger.logCall("watermarkPrint", Integer.valueOf(logoId), Integer.valueOf(2), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        }

        try {
            BasePrinter device = this.driver;

            if (device != null) {
                device.printWatermark(logoId);

            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);

        } catch (Exception e) {
            code = 1104;

        }

        if (logger.enabled) {
            logger.logResult("watermarkPrint", code);
        }

        return code;
    }

    /**
     * `setPageModePrintDirection()` — sets `EscPosPrinter.alignment = 4` when
     * areaMode == 2.
     */
    public final int setPageModePrintDirection() {
        FileLogger logger = this.logger;
        // The status starts at 0 here, so the non-printer exception handler sets 1104 explicitly.
        int code = 0;

        try {
            EscPosPrinter device = this.driver;

            if (device != null) {
                if (device.areaMode == 2) {
                    // The direction value 4 is stored only when areaMode is 2. The log line
                    // records "4" whatever the outcome.
                    device.alignment = 4;
                    code = 0;
                } else {
                    throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.", 0);
                }

            } else {
                code = 1002;
            }

        } catch (PrinterException e) {
            code = PrinterFacade.mapErrorCode(e.code, e.subCode);

        } catch (Exception e) {
            code = 1104;

        }

        if (logger.enabled) {
            logger.logPropertySet("PageModePrintDirection", Integer.toString(4), code);
        }

        return code;
    }

}
