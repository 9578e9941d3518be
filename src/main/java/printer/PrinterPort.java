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
    public PrinterPort(final String s, final PrinterConnector printerConnector) {
        super();
        this.name = "";
        new FileLogger("CSJPOSLibD");
        this.shiftJisAliases = new ArrayList();
        this.utf8Aliases = new ArrayList();
        int n = 0;
        int n2 = 0;
        // One pass over the available charsets collects the lower-cased aliases of Shift_JIS and
        // UTF-8, each at most once.
        for (final Charset charset : (Collection<Charset>) PrinterPort.charsets.values()) {
            if (n == 0 && charset.name().toLowerCase().equals("shift_jis")) {
                for (final String alias : charset.aliases()) {
                    this.shiftJisAliases.add(alias.toLowerCase());
                }
                n = 1;
            }
            else {
                if (n2 != 0 || !charset.name().toLowerCase().equals("utf-8")) {
                    continue;
                }
                for (final String alias : charset.aliases()) {
                    this.utf8Aliases.add(alias.toLowerCase());
                }
                n2 = 1;
            }
        }
        // setEncoding reads the alias lists, so they have to be filled before this call.
        this.setEncoding(s);
        this.port = printerConnector.printerPort;
    }

    /**
     * Drains pending input, sends the probe, then polls every 60 ms until a reply comes or n ms
     * pass. It throws PrinterException(106, 62101) when sending fails and (106, 62102) on timeout.
     */
    public final void waitForResponse(final long n) throws PrinterException {
        final byte[] array = { 29, 73, 18 };
        final byte[] array2 = new byte[256];
        // discard whatever is still pending on the port
        int remaining = 256;
        // Repeats while readAvailable reports a positive count; any exception ends the draining without
        // failing.
        while (remaining > 0) {
            try {
                remaining = ((port.PrinterPort) this.port).readAvailable(array2, remaining);
            }
            catch (Exception ex) {
                break;
            }
        }
        try {
            this.sendPacket(array);
        }
        catch (Exception ex2) {
            throw new PrinterException(106, 62101);
        }
        BaseConnection.pause(60L);
        final byte[] array3 = new byte[256];
        // The deadline is counted after the first 60 ms pause, so the whole wait can reach about n
        // + 120 ms.
        final long deadline = System.currentTimeMillis() + n;
        boolean b = false;
        while (System.currentTimeMillis() < deadline) {
            int count = 0;
            try {
                count = ((port.PrinterPort) this.port).read(array3, 256);
            }
            catch (Exception ex3) {}
            if (count > 0) {
                if (((port.PrinterPort) this.port).extendedMode) {
                    // the reply is recognised by the bytes 0x7F 'D' 'T'
                    for (int i = 0; i < count - 2; i++) {
                        if (array3[i] == 127 && array3[i + 1] == 68 && array3[i + 2] == 84) {
                            b = true;
                            break;
                        }
                    }
                }
                else {
                    // Without header checking, any byte received counts as the reply.
                    b = true;
                }
            }
            if (b) {
                break;
            }
            BaseConnection.pause(60L);
        }
        if (!b) {
            throw new PrinterException(106, 62102);
        }
    }

    /**
     * A PrinterException propagates to the caller, any other exception gives 1104, and success
     * gives 0.
     */
    public final int getStatus() throws PrinterException {
        final int n = 0;
        int n2;
        try {
            this.sendPacket(new byte[] { 12 });
            n2 = n;
        }
        catch (PrinterException ex2) {
            throw ex2;
        }
        catch (Exception ex) {
            n2 = 1104;
        }
        return n2;
    }

    /**
     * Sends the 3-byte prefix, whose last byte is 1 when b is set, followed by the text encoded
     * with name. An unsupported encoding gives 1104.
     */
    public final int printText(final String s, final boolean b) throws PrinterException {
        int n;
        try {
            final Vector<byte[]> vector = new Vector<byte[]>();
            int n2 = 3;
            final byte[] array = { 31, 114, 0 };
            if (b) {
                array[2] = 1;
            }
            vector.addElement(array);
            final byte[] bytes = s.getBytes(this.name);
            if (bytes != null) {
                vector.addElement(bytes);
                n2 += bytes.length;
            }
            // n2 starts at 3 for the prefix, so the packet is exactly prefix plus text. For
            // example, "AB" in a one-byte charset gives 5 bytes.
            final byte[] array2 = new byte[n2];
            int n3 = 0;
            for (int n4 = 0; n4 < vector.size(); n4++) {
                final byte[] array3 = vector.elementAt(n4);
                int n5 = 0;
                while (n5 < array3.length) {
                    array2[n3] = array3[n5];
                    n5++;
                    n3++;
                }
            }
            this.sendPacket(array2);
            n = 0;
        }
        catch (PrinterException ex2) {
            throw ex2;
        }
        catch (Exception ex) {
            n = 1104;
        }
        return n;
    }

    /**
     * A PrinterException propagates to the caller, any other exception gives 1104, and success
     * gives 0.
     */
    public final int reset() throws PrinterException {
        final int n = 0;
        int n2;
        try {
            this.sendPacket(new byte[] { 31, 36, 1, 2 });
            n2 = n;
        }
        catch (PrinterException ex2) {
            throw ex2;
        }
        catch (Exception ex) {
            n2 = 1104;
        }
        return n2;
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
