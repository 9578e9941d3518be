/*
 * Drives a receipt printer over a PrinterPort by turning calls into ESC/POS bytes or
 * escape-sequence text. Output is either sent at once or queued, with extra wait time added, when
 * buffering or job mode is on. The constructor must fill the two charset alias lists before it
 * calls setCharset, then takes the port and model from the connector and picks print width and
 * cutter support from the model code. readStatus polls the port until a stable single byte
 * arrives, printerCheck stores it in statusCode, and queryState and getStatusByte mask that value.
 * Reads, raw sends and status polls map port error codes onto printer error codes.
 */
package printer;

import errors.PrinterException;
import port.PortException;
import port.PrinterPort;
import app.printer.EscPosCommands;
import printer.driver.ByteWriter;
import printer.driver.PrinterState;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;
import java.util.Vector;

public final class PosPrinter extends BasePrinter {
    /**
     * Sorted map of every charset the JVM offers, keyed by canonical name and shared by all
     * instances; each constructor scans it once.
     */
    public static final SortedMap CHARSETS = Charset.availableCharsets();
    /**
     * Lower-cased aliases of the Shift_JIS charset, matched case-insensitively by setCharset.
     */
    public final ArrayList primaryAliases = new ArrayList<>();
    /**
     * Lower-cased aliases of the UTF-8 charset, matched case-insensitively by setCharset.
     */
    public final ArrayList secondaryAliases = new ArrayList<>();

    /**
     * Last byte returned by readStatus through printerCheck; it stays 0 until a check succeeds and
     * keeps its old value when a check fails.
     */
    public int statusCode = 0;

    public boolean initialized;
    public int charWidth;
    public int scaleFactor;
    public int spacing;
    public int density;
    public String tag;
    public int fontWidth;
    public String firmware;
    public String deviceName;
    public String serialNumber;
    public int codePageId;
    public boolean verbose;
    public boolean strictMode;
    public int pendingFlags;
    public String codePage;
    public boolean cutterEnabled;
    public boolean doubleHeight;
    public boolean upsideDown;
    public boolean connected;
    public int charsetId;

    public PosPrinter(String encoding, PrinterConnector connector) {
        this.initialized = true;
        int primaryFound = 0;
        int secondaryFound = 0;

        // The found flags make only the first charset with a matching canonical name fill each
        // list.
        for (Charset charset : (Collection<Charset>) CHARSETS.values()) {
            if (primaryFound == 0 && charset.name().toLowerCase().equals("shift_jis")) {
                for (String alias : charset.aliases()) {
                    this.primaryAliases.add(alias.toLowerCase());
                }

                primaryFound = 1;
            } else if (secondaryFound == 0 && charset.name().toLowerCase().equals("utf-8")) {
                for (String alias : charset.aliases()) {
                    this.secondaryAliases.add(alias.toLowerCase());
                }

                secondaryFound = 1;
            }
        }

        // setCharset looks the encoding up in the alias lists, so the lists must already be filled
        // at this point.
        this.setCharset(encoding);
        this.port = connector.printerPort;
        this.modelCode = connector.modelCode;
        this.modelName = connector.modelName;
        this.charWidth = 1;
        this.scaleFactor = 1;
        this.spacing = 0;
        this.density = 0;
        this.tag = new String(new char[]{});
        this.commands = new EscPosCommands(5);
        this.settings = new PrinterState(this.commands);
        this.waitBase = 8000L;
        this.fontWidth = 12;
        this.spacing = 24;
        this.density = 34;
        this.firmware = "";
        this.deviceName = "";
        this.serialNumber = "";
        this.codePageId = 938;
        this.verbose = false;
        this.strictMode = false;
        this.storageMode = 1;
        this.maxBytes = 262144;
        this.pendingFlags = 0;
        this.initialized = false;
        String codePageName = "";
        // Only the model code chooses the width and cutter setting; any unlisted code gets the
        // default of 576 with no cutter.
        switch (this.modelCode) {
            case 11001:
                this.marginLeft = 384;
                this.codePage = codePageName;
                this.cutterEnabled = false;
                break;
            default:
                this.marginLeft = 576;
                this.codePage = "";
                this.cutterEnabled = false;
                break;
            case 11003:
                this.marginLeft = 832;
                this.codePage = "";
                this.cutterEnabled = true;
                break;
            case 12001:
                this.marginLeft = 384;
                this.codePage = codePageName;
                this.cutterEnabled = true;
                break;
            case 12002:
                this.marginLeft = 576;
                this.codePage = "";
                this.cutterEnabled = true;
        }

        this.settings.applySpeedProfile(100);
        this.autoFlush = true;
        this.doubleHeight = false;
        this.alignment = 2;
        this.upsideDown = false;
        this.scaleFactor = 1;
        PrinterState printerState = this.settings;
        printerState.mode = 203;
        printerState.errorCode = 203;
        printerState.xScale = 1;
        printerState.yScale = 1;
        Math.round(102.0F / Float.valueOf(this.density).floatValue());
        this.scaleRatio(this.fontWidth);
        int width = this.marginLeft;
        int margin = this.spacing;
        // spacing and density were reassigned to 24 and 34 above, so those values are passed, with
        // marginLeft as the width.
        this.adjustLine(width, margin, margin, this.density);
        this.connected = true;
    }

    /**
     * Collects a reply by polling the port in 1024-byte chunks every 5 ms until the deadline. It
     * returns early on a short read or on an empty read once data has arrived. For example, reads
     * of 1024 and then 300 bytes return 1324 bytes. A timeout of 0 still polls once, and an
     * expired deadline returns whatever arrived, possibly nothing.
     */
    @Override
    public final byte[] readBuffer(int timeoutMillis) throws PrinterException {
        byte[] chunk = new byte[1024];
        byte[] received = new byte[0];
        if (timeoutMillis < 0) {
            throw new PrinterException(1101);
        } else {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            int total = 0;
            do {
                try {
                    int count = ((PrinterPort) this.port).read(chunk, 1024);
                    if (count > 0) {
                        total += count;
                        // Each read makes a new array one chunk larger, so earlier bytes keep
                        // their order.
                        byte[] grown = new byte[total];
                        System.arraycopy(received, 0, grown, 0, received.length);
                        System.arraycopy(chunk, 0, grown, received.length, count);
                        received = grown;
                    }

                    // A short read, or an empty read after data arrived, ends the reply
                    if (count > 0 && count < 1024 || count == 0 && total > 0) {
                        return received;
                    }
                } catch (PortException e) {
                    // Port code 1010 is ignored and polling goes on; 1009 becomes printer error
                    // 108 and every other code becomes 111.
                    switch (e.code) {
                        case 1009 -> throw new PrinterException(108);
                        case 1010 -> {
                        }
                        default -> throw new PrinterException(111);
                    }
                }

                try {
                    Thread.sleep(5L);
                } catch (Exception e) {
                }
            } while (System.currentTimeMillis() < deadline);

            return received;
        }
    }

    /**
     * With fixedWait at 0, later timeouts fall back to waitBase plus elapsedMillis.
     */
    @Override
    public final void prepare() {
        this.fixedWait = 0L;
    }

    @Override
    public final void printWatermark(int value) throws PrinterException {
        throw new PrinterException(106);
    }

    @Override
    public final int close() {
        this.disconnect();
        return 0;
    }

    /**
     * Sends ESC @, the ESC/POS reset command; both model branches build the same two bytes.
     */
    @Override
    public final void initialize() throws PrinterException {
        Vector parts = new Vector();
        byte[] command;
        switch (this.commands.printerModel) {
            case 4 -> command = new byte[]{27, 64};
            default -> command = new byte[]{27, 64};
        }

        parts.addElement(command);
        byte[] data = new byte[command.length];
        int offset = 0;

        for (int index = 0; index < parts.size(); ++index) {
            byte[] part = (byte[]) parts.elementAt(index);

            for (int position = 0; position < part.length; ++position) {
                data[offset++] = part[position];
            }
        }

        // For example, fixedWait 0, waitBase 8000 and elapsedMillis 500 give a timeout of 8500.
        long timeout = this.fixedWait != 0L ? this.fixedWait : this.waitBase + this.elapsedMillis;
        this.writeAndWait(data, false, timeout);
        ((PrinterPort) this.port).getClass();
    }

    @Override
    public final int openDrawer(int value) {
        return 1101;
    }

    /**
     * Job mode 1 only stores the data, buffering stores it and accounts for slow commands, and
     * otherwise it is sent at once; null returns 1101.
     */
    @Override
    public final int writeBytes(byte[] data) throws PrinterException {
        if (data == null) {
            return 1101;
        } else {
            if (this.jobMode == 1) {
                this.outputBuffers.add(data);
            } else if (this.buffering) {
                this.bufferedData.add(data);

                for (int index = 1; index < data.length; ++index) {
                    // ESC p: cash drawer pulse
                    if (data[index - 1] == 27 && data[index] == 112) {
                        if (index + 3 < data.length) {
                            if (data[index + 1] == 0 || data[index + 1] == 1 || data[index + 1] == 48 || data[index + 1] == 49) {
                                // The wait added is the sum of the two pulse bytes read as
                                // unsigned: ESC p 0 50 100 adds addWaitTime(9, 150).
                                this.addWaitTime(9, (data[index + 2] & 255) + (data[index + 3] & 255));
                            }
                        }

                        // Together with the loop increment this skips past the pulse command's
                        // bytes so they are not scanned again.
                        index += 4;
                    }

                    if (this.initialized && data[index - 1] == 27 && data[index] == 30) {
                        this.addWaitTime(11, 1);
                        ++index;
                    }
                }
            } else {
                this.sendCommand(data);
            }

            return 0;
        }
    }

    /**
     * Accepts image numbers 1 to 20 and returns 1101 otherwise; ESC J 0 feeds no paper before the
     * stored-image print command.
     */
    @Override
    public final int printNVBitmap(int number) throws PrinterException {
        if (number > 0 && number <= 20) {
            ByteWriter writer = new ByteWriter();
            byte[] header = new byte[]{27, 74, 0};
            writer.writeArray(header);
            writer.writeArray(this.commands.nvImagePrintCommand(number, this.storageMode));
            if (this.buffering) {
                this.bufferedData.add(writer.toByteArray());
                this.addWaitTime(7, 1);
            } else {
                this.sendCommand(writer.toByteArray());
            }

            return 0;
        } else {
            return 1101;
        }
    }

    /**
     * Builds a text prefix of escape sequences for alignment, font, emphasis and size, then prints
     * it followed by the text; any invalid argument returns 1101.
     */
    @Override
    public final int printStyledText(int alignment, int style, int size, String text) throws PrinterException {
        if (text == null) {
            return 1101;
        } else if (0 != alignment && 1 != alignment && 2 != alignment) {
            return 1101;
        } else if (0 != style && 1 != (style & 1) && 2 != (style & 2) && 8 != (style & 8) && 16 != (style & 16) && 128 != (style & 128)) {
            return 1101;
        } else if (255 < size) {
            // size must fit one byte, with a high nibble of at most 7 and a low nibble of at most
            // 7.
            return 1101;
        } else if (112 < (size & 240)) {
            return 1101;
        } else if (7 < (size & 15)) {
            return 1101;
        } else {
            String prefix = new String("");
            // High nibble selects the width multiplier, low nibble the height multiplier
            int widthIndex = (size & 240) / 16;
            int heightIndex = size & 15;
            if (1 == alignment) {
                prefix = prefix.concat("\u001b|cA");
            } else if (2 == alignment) {
                prefix = prefix.concat("\u001b|rA");
            }

            // Bit 1 wins over bit 2 when both are set; with neither set, font 1 is chosen.
            String command = (style & 1) == 1 ? String.valueOf(prefix).concat("\u001b|2fT") : ((style & 2) == 2 ? String.valueOf(prefix).concat("\u001b|3fT") : String.valueOf(prefix).concat("\u001b|1fT"));
            if (8 == (style & 8)) {
                command = String.valueOf(command).concat("\u001b|bC");
            }

            if (16 == (style & 16)) {
                command = String.valueOf(command).concat("\u001b|uC");
            }

            if (128 == (style & 128)) {
                command = String.valueOf(command).concat("\u001b|rvC");
            }

            // For example, size 0x21 gives widthIndex 2 and so "|3hC", and heightIndex 1 gives
            // "|2vC"; a nibble of 0 adds nothing.
            if (widthIndex + 1 > 1) {
                command = (new StringBuilder(String.valueOf(command))).append('\u001b').append(String.format("|%dhC", widthIndex + 1)).toString();
            }

            if (heightIndex + 1 > 1) {
                command = (new StringBuilder(String.valueOf(command))).append('\u001b').append(String.format("|%dvC", heightIndex + 1)).toString();
            }

            this.printText(String.valueOf(command).concat(text));
            return 0;
        }
    }

    /**
     * Returns 0 after a successful readStatus, or 1104 when it throws anything.
     */
    @Override
    public final int printerCheck() {
        int result = 1104;

        try {
            this.statusCode = this.readStatus();
            result = 0;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * An empty name falls back to the JVM's file.encoding with id 0; other names get 932 or 65001
     * only when a lower-cased alias matches.
     */
    @Override
    public final void setCharset(String encoding) {
        if ("".equals(encoding)) {
            this.charset = System.getProperty("file.encoding");
            this.charsetId = 0;
        } else {
            this.charset = encoding;
            if (this.primaryAliases.contains(encoding.toLowerCase())) {
                this.charsetId = 932;
            } else if (this.secondaryAliases.contains(this.charset.toLowerCase())) {
                this.charsetId = 65001;
            } else {
                this.charsetId = 0;
            }
        }
    }

    /**
     * Mask 176 keeps only bits 4, 5 and 7 of the status byte.
     */
    @Override
    public final int queryState() {
        return this.statusCode & 176;
    }

    @Override
    public final int getStatusByte() {
        return this.statusCode & 255;
    }

    /**
     * Negative values return 1101; for example, 30 prints "ESC|30uF".
     */
    @Override
    public final int setUnitFeed(int value) throws PrinterException {
        if (value < 0) {
            return 1101;
        } else {
            this.printText("\u001b|" + String.format("%duF", value));
            return 0;
        }
    }

    /**
     * Unlike readBuffer, port code 1010 is raised here as printer error 112.
     */
    @Override
    public final void sendRaw(byte[] data) throws PrinterException {
        if (data == null) {
            throw new PrinterException(1101);
        } else {
            try {
                this.sendData(data);
            } catch (PortException e) {
                switch (e.code) {
                    case 1009 -> throw new PrinterException(108);
                    case 1010 -> throw new PrinterException(112);
                    default -> throw new PrinterException(111);
                }
            }
        }
    }

    /**
     * Sends a DLE EOT status request, then runs up to 8 rounds of an empty write and up to 2 s of
     * polling. It returns once the same single byte has repeated enough; otherwise any failure
     * becomes a plain Exception.
     */
    public final int readStatus() throws Exception {
        // Only the first three bytes are set, so the other eight bytes stay 0.
        byte[] request = new byte[11];
        request[0] = 16;
        request[1] = 4;
        request[2] = 5;
        long timeout = this.fixedWait != 0L ? this.fixedWait : this.waitBase + this.elapsedMillis;

        try {
            this.writeAndWait(request, false, timeout);
        } catch (PrinterException e) {
            throw new Exception("");
        }

        byte[] poll = new byte[]{};
        byte[] response = new byte[64];
        int count = 0;
        byte lastByte = 0;
        int repeats = 0;

        for (int attempt = 0; attempt < 8; ++attempt) {
            try {
                timeout = this.fixedWait != 0L ? this.fixedWait : this.waitBase + this.elapsedMillis;
                this.writeAndWait(poll, false, timeout);
            } catch (PrinterException e) {
                throw new Exception("");
            }

            long deadline = System.currentTimeMillis() + 2000L;

            do {
                try {
                    count = ((PrinterPort) this.port).peekBlock(response, 64);
                } catch (PortException e) {
                    throw new Exception("");
                }

                if (count > 0) {
                    ((PrinterPort) this.port).readChunk(response, count);
                    break;
                }
            } while (System.currentTimeMillis() < deadline);

            // A reply made of one repeated byte counts as a single byte
            if (count > 1) {
                int index;
                // A reply such as 0x12 0x12 0x12 collapses to count 1, while 0x12 0x13 does not.
                for (index = 1; index < count && response[0] == response[index]; ++index) {
                }

                if (index == count) {
                    count = 1;
                }
            }

            // The same single byte has to arrive repeatedly before it is trusted
            if (count != 1) {
                lastByte = 0;
                repeats = 0;
            } else {
                byte value = response[0];
                if (value == lastByte) {
                    // A first sighting of a new byte resets the tally, so a nonzero byte must
                    // arrive in three rounds in a row to end early.
                    if (++repeats > 1) {
                        break;
                    }
                } else {
                    count = 0;
                    repeats = 0;
                }

                lastByte = value;
            }
        }

        // If all 8 rounds run without a break, the result is accepted only when the last round
        // left count at 1.
        if (count != 1) {
            throw new Exception("");
        } else {
            // Java bytes are signed, so adding 256 restores the unsigned value 0 to 255.
            int status = response[0];
            if (status < 0) {
                status += 256;
            }

            // When bit 4 or 5 is set, bit 7 is cleared: 0xB2 (178) becomes 0x32 (50).
            if ((status & 48) != 0) {
                status = status & -129;
            }

            return status;
        }
    }
}
