/*
 * Drives a customer display through the inherited PrinterPort held in the device field, with each
 * method returning an int status. The display calls share one pattern: log the call, return 1002
 * when no port is attached, take the port's own return value, map a PrinterException with
 * PrinterConnectionBase.mapErrorCode using only its main code, and leave 1104 for any other
 * exception. connectDisplay goes through the inherited open. setShiftJisEncoding records Shift_JIS
 * in the encoding field even when no port is attached.
 */
package citizen.printer;

import app.diagnostics.FileLogger;

import printer.PrinterConnectionBase;
import printer.PrinterPort;
import errors.PrinterException;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.SortedMap;

public final class CustomerDisplay extends PrinterConnectionBase {

    /**
     * `connectDisplay(int, String)` — connect to the customer display over the
     * given port (same selector scheme as {@link CitizenPrinter#connectPrinter}).
     */
    public final int connectDisplay(int portType, String address) {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            logger.logCall("connect", Integer.valueOf(portType), address);
        }
        int code = this.open(portType, address);
        if (logger.enabled) {
            // errorMessage is read and reset to empty only when logging is on. With logging off,
            // any message stays in the field.
            String failureReason = this.errorMessage;
            this.errorMessage = "";
            logger.logResultWithDetail("connect", code, failureReason);
        }
        return code;
    }

    /**
     * `clearDisplay()` — dispatches to {@code PrinterPort.clearDisplay()}.
     */
    public final int clearDisplay() {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            // The logged 0 is a fixed value, because clearDisplay takes no arguments.
            logger.logCall("clearDisplay", Integer.valueOf(0));
        }

        int code = 1104;
        try {
            PrinterPort device = this.device;
            if (device != null) {
                code = device.clearDisplay();
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            // Only the main code of the exception is mapped here. Any sub-code is ignored, unlike
            // the two-argument mapping in the printer class.
            code = PrinterConnectionBase.mapErrorCode(e.code);
        } catch (Exception e) {
            // code stays 1104
        }

        if (logger.enabled) {
            logger.logResult("clearDisplay", code);
        }
        return code;
    }

    /**
     * `setCursorPosition()` — convenience for {@code setCursorPosition(1, 2)};
     * dispatches to {@code PrinterPort.setCursorPosition()}.
     */
    public final int setCursorPosition() {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            // The logged 1 and 2 are fixed values. The port call below takes no arguments.
            logger.logCall("setCursorPosition", Integer.valueOf(1), Integer.valueOf(2));
        }

        int code = 1104;

        try {
            PrinterPort device = this.device;
            if (device != null) {
                code = device.setCursorPosition();
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterConnectionBase.mapErrorCode(e.code);
        } catch (Exception e) {
            // code stays 1104
        }

        if (logger.enabled) {
            logger.logResult("setCursorPosition", code);
        }
        return code;
    }

    /**
     * `displayText(String, boolean)` — writes a text string to the display via
     * `PrinterPort.printText(text, blink)`.
     */
    public final int displayText(String text, boolean blink) {
        FileLogger logger = this.logger;
        if (logger.enabled) {
            logger.logCallWithDetail("displayText", text, "[See below]", blink);
        }

        int code = 1104;
        try {
            PrinterPort device = this.device;
            if (device != null) {
                // blink is passed through with the text, and the port's return value becomes the
                // status.
                code = device.printText(text, blink);
            } else {
                code = 1002;
            }
        } catch (PrinterException e) {
            code = PrinterConnectionBase.mapErrorCode(e.code);
        } catch (Exception e) {
            // code stays 1104
        }

        if (logger.enabled) {
            logger.logResult("displayText", code);
        }
        return code;
    }

    /**
     * `setShiftJisEncoding()` — applies the {@code Shift_JIS} charset after the
     * same validation as {@code CitizenPrinter.setEncoding}; sets the
     * {@code address} field on success.
     */
    public final int setShiftJisEncoding() {
        FileLogger logger = this.logger;
        int code = 0;

        if (logger.enabled) {
            logger.logCall("setEncoding", "Shift_JIS");
        }

        SortedMap charsets = PrinterConnectionBase.charsets;
        boolean matched = false;

        // The check runs against canonical names first, then aliases. String.equals makes it
        // case-sensitive, so only the exact spelling Shift_JIS matches.
        Iterator iterator = charsets.values().iterator();
        while (iterator.hasNext()) {
            if (((Charset) iterator.next()).name().equals("Shift_JIS")) {
                matched = true;
                break;
            }
        }

        if (!matched) {
            Iterator aliasIterator = charsets.values().iterator();
            while (aliasIterator.hasNext()) {
                for (String alias : ((Charset) aliasIterator.next()).aliases()) {
                    if (alias.equals("Shift_JIS")) {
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
            // When Shift_JIS is in the map neither as a name nor as an alias, the status is 1101
            // and neither the port nor the encoding field changes.
            code = 1101;
        } else {
            PrinterPort device = this.device;
            if (device != null) {
                // Without a port, the name is still stored in the encoding field below.
                // setEncoding is not inside a try, so its exceptions propagate.
                device.setEncoding("Shift_JIS");
            }
            this.encoding = "Shift_JIS";
        }

        if (logger.enabled) {
            logger.logResult("setEncoding", code);
        }

        return code;
    }

}
