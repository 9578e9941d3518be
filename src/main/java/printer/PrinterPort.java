package printer;

import common.BaseConnection;

import app.diagnostics.FileLogger;

import errors.PrinterException;

import printer.driver.PacketSender;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;
import java.util.Vector;

/**
 * Packet sender over the connector's port, with the text encoding chosen when it is constructed.
 */
public final class PrinterPort extends PacketSender {
    public static final SortedMap charsets;
    public final ArrayList shiftJisAliases;
    public final ArrayList utf8Aliases;

    static {
        charsets = Charset.availableCharsets();
    }
    public PrinterPort(final String encoding, final PrinterConnector printerConnector) {
        super();
        this.name = "";
        new FileLogger("CSJPOSLibD");
        this.shiftJisAliases = new ArrayList();
        this.utf8Aliases = new ArrayList();
        int foundShiftJis = 0;
        int foundUtf8 = 0;
        // One pass over the available charsets collects the lower-cased aliases of Shift_JIS and
        // UTF-8, each at most once.
        for (final Charset charset : (Collection<Charset>) PrinterPort.charsets.values()) {
            if (foundShiftJis == 0 && charset.name().toLowerCase().equals("shift_jis")) {
                for (final String alias : charset.aliases()) {
                    this.shiftJisAliases.add(alias.toLowerCase());
                }
                foundShiftJis = 1;
            }
            else {
                if (foundUtf8 != 0 || !charset.name().toLowerCase().equals("utf-8")) {
                    continue;
                }
                for (final String alias : charset.aliases()) {
                    this.utf8Aliases.add(alias.toLowerCase());
                }
                foundUtf8 = 1;
            }
        }
        // setEncoding reads the alias lists, so they have to be filled before this call.
        this.setEncoding(encoding);
        this.port = printerConnector.printerPort;
    }

    /**
     * Drains pending input, sends the probe, then polls every 60 ms until a reply comes or timeoutMillis ms
     * pass. It throws PrinterException(106, 62101) when sending fails and (106, 62102) on timeout.
     */
    public final void waitForResponse(final long timeoutMillis) throws PrinterException {
        final byte[] probe = { 29, 73, 18 };
        final byte[] discard = new byte[256];
        // discard whatever is still pending on the port
        int remaining = 256;
        // Repeats while readAvailable reports a positive count; any exception ends the draining without
        // failing.
        while (remaining > 0) {
            try {
                remaining = ((port.PrinterPort) this.port).readAvailable(discard, remaining);
            }
            catch (Exception ex) {
                break;
            }
        }
        try {
            this.sendPacket(probe);
        }
        catch (Exception ex) {
            throw new PrinterException(106, 62101);
        }
        BaseConnection.pause(60L);
        final byte[] reply = new byte[256];
        // The deadline is counted after the first 60 ms pause, so the whole wait can reach about timeoutMillis
        // + 120 ms.
        final long deadline = System.currentTimeMillis() + timeoutMillis;
        boolean received = false;
        while (System.currentTimeMillis() < deadline) {
            int count = 0;
            try {
                count = ((port.PrinterPort) this.port).read(reply, 256);
            }
            catch (Exception ex) {}
            if (count > 0) {
                if (((port.PrinterPort) this.port).extendedMode) {
                    // the reply is recognised by the bytes 0x7F 'D' 'T'
                    for (int i = 0; i < count - 2; i++) {
                        if (reply[i] == 127 && reply[i + 1] == 68 && reply[i + 2] == 84) {
                            received = true;
                            break;
                        }
                    }
                }
                else {
                    // Without header checking, any byte received counts as the reply.
                    received = true;
                }
            }
            if (received) {
                break;
            }
            BaseConnection.pause(60L);
        }
        if (!received) {
            throw new PrinterException(106, 62102);
        }
    }

    /**
     * A PrinterException propagates to the caller, any other exception gives 1104, and success
     * gives 0.
     */
    public final int clearDisplay() throws PrinterException {
        int result;
        try {
            this.sendPacket(new byte[] { 12 });
            result = 0;
        }
        catch (PrinterException ex) {
            throw ex;
        }
        catch (Exception ex) {
            result = 1104;
        }
        return result;
    }

    /**
     * Sends the 3-byte prefix, whose last byte is 1 when blink is set, followed by the text encoded
     * with name. An unsupported encoding gives 1104.
     */
    public final int printText(final String text, final boolean blink) throws PrinterException {
        int result;
        try {
            final Vector<byte[]> vector = new Vector<byte[]>();
            int length = 3;
            final byte[] prefix = { 31, 114, 0 };
            if (blink) {
                prefix[2] = 1;
            }
            vector.addElement(prefix);
            final byte[] bytes = text.getBytes(this.name);
            if (bytes != null) {
                vector.addElement(bytes);
                length += bytes.length;
            }
            // length starts at 3 for the prefix, so the packet is exactly prefix plus text. For
            // example, "AB" in a one-byte charset gives 5 bytes.
            final byte[] packet = new byte[length];
            int offset = 0;
            for (int index = 0; index < vector.size(); index++) {
                final byte[] part = vector.elementAt(index);
                int i = 0;
                while (i < part.length) {
                    packet[offset] = part[i];
                    i++;
                    offset++;
                }
            }
            this.sendPacket(packet);
            result = 0;
        }
        catch (PrinterException ex) {
            throw ex;
        }
        catch (Exception ex) {
            result = 1104;
        }
        return result;
    }

    /**
     * A PrinterException propagates to the caller, any other exception gives 1104, and success
     * gives 0.
     */
    public final int setCursorPosition() throws PrinterException {
        int result;
        try {
            this.sendPacket(new byte[] { 31, 36, 1, 2 });
            result = 0;
        }
        catch (PrinterException ex) {
            throw ex;
        }
        catch (Exception ex) {
            result = 1104;
        }
        return result;
    }

    /**
     * An empty name selects the file.encoding system property. A null name throws
     * NullPointerException at toLowerCase.
     */
    public final void setEncoding(final String name) {
        if ("".equals(name)) {
            this.name = System.getProperty("file.encoding");
        }
        else {
            this.name = name;
            if (this.shiftJisAliases.contains(name.toLowerCase())) {}
            else {
                this.utf8Aliases.contains(this.name.toLowerCase());
            }
        }
    }
}
