package printer.driver;

import app.printer.EscPosCommands;

import errors.PrinterException;

import port.PrinterPort;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns the API's text with its escape sequences (ESC '|' [!][number] code, for example
 * "ESC|cA" centre, "ESC|bC" bold, "ESC|2hC" double width, "ESC|90fP" feed and cut) into ESC/POS
 * bytes built by the printer's command set. Styles set by a text are reset at its end. In page mode
 * (pageStarted 1) the lines go into {@code current}, one part each, and the unfinished last line
 * stays in {@code pendingLine}.
 */
public final class ReceiptRenderer {
    public final PrinterDriver transport;
    public int resolution;
    public int printMode;
    public String symbologies;
    public PrinterState settings;
    public String charset;
    public EscPosPrinter printer;
    public final ByteWriter output = new ByteWriter();
    public int pageMode;
    public int pageStarted;
    public int widthScale = 1;
    public int heightScale = 1;
    public int pageLength;
    public int fontIndex;
    public int partCount;
    public int areaWidth;
    public ByteWriter header;
    public ByteWriter current;
    public ArrayList lines;
    public HashMap fontUsage;
    public int lineSpacing;
    public ByteWriter pendingLine = new ByteWriter();
    public long duration;
    public boolean initialized;
    private boolean bold;
    private boolean reverse;
    private int underline;
    private int alignment;

    /** Takes the port and the extended flag that its callers pass, but uses neither. */
    public ReceiptRenderer(PrinterDriver transport, PrinterPort port, boolean extended) {
        this.transport = transport;
    }

    public final int toHorizontalDots(int value) {
        return PrinterState.scaleToResolution(this.resolution, 1, value, this.settings.width);
    }

    public final int toVerticalDots(int value) {
        return PrinterState.scaleToResolution(this.resolution, 1, value, this.settings.defaultWidth);
    }

    public final byte[] encodeText(String text, boolean initialized) throws PrinterException {
        EscPosCommands commands = (EscPosCommands) this.transport;
        ByteWriter out = new ByteWriter();
        // The reset-feed command leads only a text encoded while not yet initialized.
        if (!initialized) {
            out.writeArray(commands.resetFeedCommand());
        }
        this.initialized = true;
        int lineCount = 0;
        StringBuilder plain = new StringBuilder();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // A sequence runs from ESC '|' to the first upper-case letter, so "ESC|rvC" gives
            // "rvC". With no upper-case letter, the rest of the text is dropped. i = end also
            // skips that letter.
            if (c == 27 && i + 1 < length && text.charAt(i + 1) == '|') {
                int end = i + 2;
                while (end < length && !Character.isUpperCase(text.charAt(end))) {
                    end++;
                }
                // Text collected so far is written before the escape's bytes, so styles start
                // where the sequence stood.
                writePlain(plain, out);
                if (end < length) {
                    escape(text.substring(i + 2, end + 1), out);
                }
                i = end;
            } else if (c == '\n') {
                writePlain(plain, out);
                out.writeByte((byte) 10);
                lineCount++;
                // In page mode each finished line becomes its own part and out starts over, so the
                // return value holds only what follows the last '\n'.
                if (this.pageStarted == 1) {
                    this.partCount++;
                    this.current.writeArray(out.toByteArray());
                    out = new ByteWriter();
                }
            } else if (c != '\r') {
                plain.append(c);
            }
        }
        writePlain(plain, out);
        // Resetting at the end means each text's styles never carry into the next one.
        escape("N", out);
        // Only '\n' is counted, so a last line without one adds no delay.
        this.duration = this.settings.calculateDelay(2, lineCount);
        if (this.pageStarted == 1) {
            // The unfinished rest, with its reset bytes, is kept as pendingLine and stored as one
            // more part.
            this.pendingLine = out;
            this.partCount++;
            this.current.writeArray(out.toByteArray());
        }
        return out.toByteArray();
    }

    /**
     * The bytes of the unfinished last line of a page, or null when there is none.
     */
    public final byte[] finishLine(ByteWriter pending) {
        return pending == null || pending.size == 0 ? null : pending.toByteArray();
    }

    public final byte[] encodeImage(CommandHandler loadedBitmap) throws PrinterException {
        if (loadedBitmap.encoder != null) {
            return ((EscPosCommands) this.transport).rasterImageCommand(loadedBitmap.encoder.sourceBits, loadedBitmap.width, loadedBitmap.height);
        }
        return loadedBitmap.rasterImage.toBitmapData(loadedBitmap.alignment, this.areaWidth, false);
    }

    private void writePlain(StringBuilder plain, ByteWriter out) throws PrinterException {
        if (plain.length() == 0) {
            return;
        }
        try {
            // With no charset set, the platform default encoding is used.
            out.writeArray(this.charset != null ? plain.toString().getBytes(this.charset) : plain.toString().getBytes());
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(106, "Unsupported character set", 0);
        }
        plain.setLength(0);
        if (this.fontUsage != null) {
            // The style bits are 1 bold, 2 underline and 4 reverse, so bold with reverse is 5.
            // Each font, width, style and height combination used is recorded as a nested key.
            int style = (this.bold ? 1 : 0) | (this.underline > 0 ? 2 : 0) | (this.reverse ? 4 : 0);
            ((HashMap) ((HashMap) ((HashMap) this.fontUsage.computeIfAbsent(this.fontIndex, k -> new HashMap()))
                    .computeIfAbsent(this.widthScale, k -> new HashMap()))
                    .computeIfAbsent(style, k -> new HashMap())).put(this.heightScale, Boolean.TRUE);
        }
    }

    /**
     * One escape sequence without its ESC '|', for example "90fP" or "!bC"; unknown ones print
     * nothing.
     */
    private void escape(String sequence, ByteWriter out) throws PrinterException {
        EscPosCommands commands = (EscPosCommands) this.transport;
        boolean off = sequence.startsWith("!");
        int start = off ? 1 : 0;
        int digits = start;
        while (digits < sequence.length() && Character.isDigit(sequence.charAt(digits))) {
            digits++;
        }
        // A number longer than an int can hold makes parseInt throw NumberFormatException.
        int number = digits > start ? Integer.parseInt(sequence.substring(start, digits)) : -1;
        String code = sequence.substring(digits);
        switch (code) {
            // Only the styles that differ from the defaults are sent before the state is cleared.
            case "N":
                if (this.bold) {
                    out.writeArray(commands.boldOffCommand());
                }
                if (this.underline > 0) {
                    out.writeArray(commands.underlineCommand(0));
                }
                if (this.reverse) {
                    // These bytes also turn reverse off in "rvC" below.
                    out.writeArray(new byte[]{29, 66, 0});
                }
                if (this.widthScale != 1 || this.heightScale != 1) {
                    out.writeArray(commands.characterScaleCommand(1, 1));
                }
                if (this.fontIndex != 0) {
                    out.writeArray(commands.fontFaceCommand(0));
                }
                if (this.alignment != 0) {
                    out.writeArray(commands.alignLeftCommand());
                }
                this.bold = this.reverse = false;
                this.underline = this.alignment = this.fontIndex = 0;
                this.widthScale = this.heightScale = 1;
                break;
            case "cA":
                this.alignment = 1;
                out.writeArray(commands.alignCenterCommand());
                break;
            case "rA":
                this.alignment = 2;
                out.writeArray(commands.alignRightCommand());
                break;
            case "bC":
                this.bold = !off;
                out.writeArray(off ? commands.boldOffCommand() : commands.boldOnCommand());
                break;
            case "uC":
                // "uC" without a number underlines at 1; any given number is passed on as it
                // stands.
                this.underline = off ? 0 : (number < 0 ? 1 : number);
                out.writeArray(commands.underlineCommand(this.underline));
                break;
            case "rvC":
                this.reverse = !off;
                out.writeArray(off ? new byte[]{29, 66, 0} : commands.reverseColorCommand());
                break;
            case "hC":
                // The height already set is sent along, since one command carries both scales.
                this.widthScale = number < 1 ? 1 : number;
                out.writeArray(commands.characterScaleCommand(this.widthScale, this.heightScale));
                break;
            case "vC":
                this.heightScale = number < 1 ? 1 : number;
                out.writeArray(commands.characterScaleCommand(this.widthScale, this.heightScale));
                break;
            case "fT":
                // Font numbers count from 1, so "fT" with 1, 0 or no number selects font 0.
                this.fontIndex = number > 0 ? number - 1 : 0;
                out.writeArray(commands.fontFaceCommand(this.fontIndex));
                break;
            case "fP":
                out.writeArray(commands.cutModeCommand(number < 0 ? 100 : number));
                break;
            case "uF":
                // The feed is converted to dots and sent in steps of at most 255, so 600 dots go
                // out as 255, 255 and 90.
                for (int dots = toVerticalDots(number < 0 ? 1 : number); dots > 0; dots -= 255) {
                    out.writeArray(commands.feedDotsCommand(dots > 255 ? 255 : dots));
                }
                break;
            // Unknown codes leave the style state unchanged.
            default:
                break;
        }
    }
}
