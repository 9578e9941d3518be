/*
 * Opens a connection to a printer over USB, Bluetooth or TCP and then identifies the device on
 * that connection. Each connect method checks or looks up its target, calls openConnection to get
 * a PrinterPort from PortFactory with retries, and then calls identifyPrinter; if identification
 * throws, the port is closed and the error rethrown. The interfaceType byte fixed at construction
 * picks which identification path runs and, for TCP, which status queries searchWithBackoff makes
 * before and after opening. identifyPrinter and its helpers write command bytes to the shared
 * printerPort and poll its reads against time limits, and probeModel stores modelCode, modelName
 * and protocolType on the instance. Bad arguments come back as numeric return codes, while failed
 * opens, queries and replies surface as PrinterException with a sub-code.
 */
package printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.diagnostics.SnmpClient;
import errors.PrinterException;
import port.ConnectionType;
import port.PortException;
import port.PortFactory;
import port.PrinterPort;

import java.util.Iterator;
import java.util.Vector;

/**
 * Holds the state of one connection: the open port and what identification learned about the
 * printer. Only identifyPrinter takes a lock (the port's ioLock); the connect and close methods
 * change printerPort without one.
 */
public final class PrinterConnector
{
    /**
     * Three-octet address prefixes used when connectBluetooth has neither a name nor an address to
     * go on; a bonded device matches if its address string starts with any of them. The search
     * loop indexes six entries, so its bound has to follow this array's length.
     */
    public static final String[] bluetoothOuiPrefixes;
    /**
     * Status query type (1, 2 or 3) that answered 0 during connectTcp's detection; the post-open
     * check passes it back to searchWithBackoff. It stays 0 for interface types that have no
     * detection case.
     */
    public int connectionType;
    /**
     * Null until openConnection succeeds, and again after closeConnection sees the port closed;
     * identifyPrinter and its helpers use it without a null check, so they need a successful open
     * first.
     */
    public PrinterPort printerPort;
    /**
     * Set only by probeModel, either from the maker reply or from protocolType.
     */
    public String modelName;
    /**
     * Code looked up from the model reply in probeModel; 0 means no listed name matched, which
     * triggers the maker query.
     */
    public int modelCode;
    /**
     * 1 or 2 after a successful probeModel; 0 only for a modelCode the switch does not list.
     */
    public int protocolType;
    /**
     * Fixed per instance; selects the identification path (8, 16, 32, 64 or any other value) and
     * the TCP detection case, and is passed through to openPort and close.
     */
    public final byte interfaceType;

    static {
        bluetoothOuiPrefixes = new String[] { "00:01:90", "00:13:7B", "74:F0:7D", "00:07:80", "88:6B:0F", "EC:1B:BD" };
    }

    /**
     * Starts with no port and empty identification results; nothing is opened until a connect
     * method runs.
     */
    public PrinterConnector(final byte interfaceType) {
        this.connectionType = 0;
        this.printerPort = null;
        this.modelName = "";
        this.modelCode = 0;
        this.protocolType = 0;
        this.interfaceType = interfaceType;
    }

    // Polls the device status with growing per-try timeouts until a result other than -1 arrives or time runs out.
    public static int searchWithBackoff(final int queryType, final long timeout, final String address) {
        final SnmpClient snmpClient = new SnmpClient();
        // Per-try limits are 200, 500 and 1000 ms for the first three tries and the whole
        // remaining time after that, always capped by the deadline. With timeout 3000 and tries
        // that each use their full limit, the fourth try gets about 1300 ms. A -1 from snmpGetInt
        // counts as no answer and starts another try; any other value returns at once, and -1
        // comes back if the deadline passes first.
        final long deadline = System.currentTimeMillis() + timeout;
        int attempt = 0;
        int result = -1;
        while (true) {
            long remaining = deadline - System.currentTimeMillis();
            if (0L >= remaining) {
                return result;
            }
            if (attempt == 0) {
                if (remaining > 200L) {
                    remaining = 200L;
                }
            }
            else if (attempt == 1) {
                if (remaining > 500L) {
                    remaining = 500L;
                }
            }
            else if (attempt == 2) {
                if (remaining > 1000L) {
                    remaining = 1000L;
                }
            }
            result = snmpClient.snmpGetInt(address, queryType, (int)remaining);
            if (result != -1) {
                break;
            }
            ++attempt;
        }
        return result;
    }
    
    /**
     * Sleeps until at least millis have passed by the wall clock, sleeping again for the shortfall
     * when a sleep ends early; interrupts are swallowed, so an interrupted thread still waits out
     * the full time. For zero or negative millis it makes one sleep call and returns, since the
     * exception Thread.sleep throws for a negative argument is caught here.
     */
    public static void waitMillis(final long millis) {
        final long start = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        do {
            try {
                Thread.sleep(millis - (now - start));
            }
            catch (Exception ex) {}
        } while ((now = System.currentTimeMillis()) - start < millis);
    }
    
    /**
     * Closes the port if it reports open and drops the reference only once the port reports
     * closed, so a failed close leaves printerPort set. Exceptions from close are swallowed, and
     * calling this with no port does nothing.
     */
    public final void closeConnection() {
        if (this.printerPort == null) {
            return;
        }
        try {
            if (this.printerPort.isOpen()) {
                this.printerPort.close(this.interfaceType);
            }
        }
        catch (Exception ex) {}
        if (!this.printerPort.isOpen()) {
            this.printerPort = null;
        }
    }
    
    /**
     * Picks the first attached device whose first interface has the printer class and whose vendor
     * and product IDs are in the accepted set, opens it as port kind 2 and identifies it.
     */
    public final int connectUsb(final Context context, final int timeout) throws PrinterException {
        if (context == null) {
            return 1006;
        }
        final UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return 1104;
        }
        // getInterface(0) is read on every listed device, so each device must expose at least one
        // interface.
        final Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();
        UsbDevice usbDevice;
        // Counts printer-class devices seen before the loop stops, so it only tells whether any
        // such device came before the match or the end of the list.
        int printerCount = 0;
        while (true) {
            if (!iterator.hasNext()) {
                usbDevice = null;
                break;
            }
            usbDevice = iterator.next();
            // interface class 7 is the USB printer class
            if (usbDevice.getInterface(0).getInterfaceClass() != 7) {
                continue;
            }
            ++printerCount;
            final int vendorId = usbDevice.getVendorId();
            final int productId = usbDevice.getProductId();
            // A match leaves usbDevice set; running off the end sets it to null. That is how the
            // checks below tell no printer-class device at all (exception) from printer-class
            // devices that are not accepted (return 1004).
            if (vendorId == 7568 || vendorId == 10032 || (vendorId == 1317 && productId == 42754)) {
                break;
            }
        }
        if (printerCount == 0) {
            throw new PrinterException(106, 62000);
        }
        if (usbDevice == null) {
            return 1004;
        }
        if (usbDevice.getInterface(0).getInterfaceClass() != 7) {
            throw new PrinterException(106, 62000);
        }
        // Port number 0 and the device name are passed along with the device object; if
        // identification fails, the port is closed before the exception is rethrown.
        this.openConnection(timeout, 2, usbDevice.getDeviceName(), 0, context, usbDevice);
        try {
            this.identifyPrinter();
            return 0;
        }
        catch (PrinterException ex) {
            this.closeConnection();
            throw ex;
        }
    }
    
    /**
     * A target containing a colon is taken as an address; any other non-empty target is a
     * bonded-device name, and null or empty means the first bonded device whose address starts
     * with a known prefix. The address is then checked as six two-digit hex octets before opening
     * port kind 8 when alternateMode is set, otherwise 7.
     */
    public final int connectBluetooth(final String target, final boolean alternateMode, final int timeout) throws PrinterException {
        final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter and a disabled adapter give the same code 1007.
        if (defaultAdapter == null) {
            return 1007;
        }
        if (!defaultAdapter.isEnabled()) {
            return 1007;
        }
        String address = target;
        if (target == null || target.indexOf(":") == -1) {
            // no address given: look it up among the bonded devices by name or by known address prefix
            final Iterator<BluetoothDevice> iterator = defaultAdapter.getBondedDevices().iterator();
            String foundAddress = "";
            // Names are matched exactly with equals, and the first bonded device with that name
            // wins.
            if (target != null && target.length() != 0) {
                while (iterator.hasNext()) {
                    final BluetoothDevice bluetoothDevice = iterator.next();
                    if (bluetoothDevice.getName().equals(target)) {
                        foundAddress = bluetoothDevice.getAddress();
                        break;
                    }
                }
            }
            else {
                // The labeled break leaves both loops at the first prefix hit, so the order
                // returned by getBondedDevices decides between several matching devices.
                search:
                while (iterator.hasNext()) {
                    final BluetoothDevice bluetoothDevice = iterator.next();
                    final String deviceAddress = bluetoothDevice.getAddress();
                    for (int i = 0; i < 6; ++i) {
                        if (deviceAddress.startsWith(PrinterConnector.bluetoothOuiPrefixes[i])) {
                            foundAddress = bluetoothDevice.getAddress();
                            break search;
                        }
                    }
                }
            }
            address = foundAddress;
            if (address == "") {
                return 1008;
            }
        }
        // The split on ':' must give exactly six parts; an address with only five octets returns
        // 1101.
        final String[] split = address.split(":");
        if (split.length != 6) {
            return 1101;
        }
        for (int j = 0; j < 6; ++j) {
            // Each part must be two characters that parse as hex; the range check below still
            // matters because "-1" has two characters and parses to -1.
            if (split[j].length() != 2) {
                return 1101;
            }
            final short octet;
            try {
                octet = Short.parseShort(split[j], 16);
            }
            catch (NumberFormatException ex) {
                return 1101;
            }
            if (octet < 0 || 255 < octet) {
                return 1101;
            }
        }
        // Bluetooth opens with no Context or UsbDevice and port number 0; on identification
        // failure the port is closed and the exception rethrown.
        this.openConnection(timeout, alternateMode ? 8 : 7, address, 0, null, null);
        try {
            this.identifyPrinter();
            return 0;
        }
        catch (PrinterException ex) {
            this.closeConnection();
            throw ex;
        }
    }
    
    /**
     * Asks PortFactory for a port, retrying until one opens or timeout ms have passed since the
     * first try; with a timeout of -1 each try gets 10000 ms and retries go on until one succeeds.
     * The do-while makes at least one try even for a timeout of 0.
     */
    public final void openConnection(final int timeout, final int portKind, final String address, final int portNumber, final Context context, final UsbDevice usbDevice) {
        // Example: with timeout 3000, a first try failing after 1200 ms plus the 200 ms pause
        // leaves about 1600 ms for the second try's timeout argument.
        int remaining = timeout == -1 ? 10000 : timeout;
        final long start = System.currentTimeMillis();
        PrinterException lastError = null;
        boolean opened;
        do {
            opened = false;
            try {
                this.printerPort = PortFactory.getInstance().openPort(portKind, address, portNumber, context, usbDevice, remaining, this.interfaceType);
                opened = true;
                break;
            }
            catch (Exception ex) {
                // A PortException with code 1002 becomes PrinterException(112); any other
                // PortException becomes sub-code 62100 and waits 200 ms before the next try. Only
                // the error of the last try is kept to be thrown.
                if (ex instanceof PortException) {
                    final int errorCode = ((PortException)ex).code;
                    lastError = errorCode == 1002 ? new PrinterException(112) : new PrinterException(106, 62100);
                    try {
                        Thread.sleep(200L);
                    }
                    catch (InterruptedException ie) {}
                }
                else {
                    // Other exceptions keep their message in the PrinterException and retry after
                    // a shorter 100 ms pause.
                    lastError = new PrinterException(106, ex.getMessage(), 0);
                    try {
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException ie) {}
                }
            }
            // The next try gets the time left of timeout, or 10000 ms again when timeout is -1.
            remaining = timeout == -1 ? 10000 : timeout - (int)(System.currentTimeMillis() - start);
        } while (System.currentTimeMillis() - start < timeout || timeout == -1);
        if (!opened) {
            // sneakyThrow lets the checked PrinterException leave this method, which declares no
            // exceptions; callers still receive it as a PrinterException.
            throw sneakyThrow(lastError);
        }
    }
    
    /**
     * Runs the identification step for interfaceType while holding the port's ioLock, so other
     * code locking on it cannot interleave bytes with the query and its reply. Needs an open
     * printerPort.
     */
    public final void identifyPrinter() throws PrinterException {
        synchronized (this.printerPort.ioLock) {
            final byte interfaceType = this.interfaceType;
            // Interface 8: optionally switch mode, flush input, send the three-byte query and wait
            // for a reply; the reply text is built, but only whether a reply was found decides
            // success.
            if (interfaceType == 8) {
                final byte[] queryCommand = { 29, 73, 18 };
                try {
                    // In extended mode every command is sent behind ConnectionType.commandHeader.
                    // The fixed 13-byte packet fits the header plus the 5-byte mode command when
                    // the header is 8 bytes, the same length that headerLength 12 below implies
                    // with its 4-byte read command.
                    if (this.printerPort.extendedMode) {
                        final Vector<byte[]> vector = new Vector<byte[]>();
                        vector.addElement(ConnectionType.commandHeader);
                        final byte[] modeCommand = new byte[5];
                        modeCommand[1] = 1;
                        modeCommand[2] = 83;
                        modeCommand[3] = 80;
                        modeCommand[4] = 49;
                        vector.addElement(modeCommand);
                        final PrinterPort port = this.printerPort;
                        final byte[] packet = new byte[13];
                        int offset = 0;
                        for (int i = 0; i < vector.size(); i++) {
                            final byte[] part = vector.elementAt(i);
                            for (int j = 0; j < part.length; j++) {
                                packet[offset++] = part[j];
                            }
                        }
                        port.write(packet);
                    }
                    // Reads until nothing more is available, discarding old input so it is not
                    // mixed into the query reply; errors during this mode switch and flush are
                    // ignored.
                    final byte[] discard = new byte[256];
                    while (this.printerPort.readAvailable(discard, 256) > 0) {}
                }
                catch (Exception ex) {}
                try {
                    final Vector<byte[]> vector = new Vector<byte[]>();
                    int headerLength;
                    if (this.printerPort.extendedMode) {
                        vector.addElement(ConnectionType.commandHeader);
                        final byte[] readCommand = new byte[4];
                        readCommand[1] = 3;
                        readCommand[2] = 68;
                        readCommand[3] = 48;
                        vector.addElement(readCommand);
                        headerLength = 12;
                    }
                    else {
                        headerLength = 0;
                    }
                    vector.addElement(queryCommand);
                    final PrinterPort port = this.printerPort;
                    // Sized as the optional header part plus the 3-byte query, so without extended
                    // mode the packet is just the query.
                    final byte[] packet = new byte[headerLength + 3];
                    int offset = 0;
                    for (int i = 0; i < vector.size(); i++) {
                        final byte[] part = vector.elementAt(i);
                        for (int j = 0; j < part.length; j++) {
                            packet[offset++] = part[j];
                        }
                    }
                    port.write(packet);
                }
                catch (Exception ex) {
                    // Write failures are reported as sub-code 62101, the code the other paths also
                    // use for a failed command write.
                    throw new PrinterException(106, 62101);
                }
                // Gives the printer 60 ms before polling, then polls every 60 ms for up to 2000
                // ms.
                waitMillis(60L);
                final byte[] buffer = new byte[256];
                String response = "";
                final long deadline = System.currentTimeMillis() + 2000L;
                boolean found = false;
                while (System.currentTimeMillis() < deadline) {
                    int count;
                    try {
                        count = this.printerPort.read(buffer, 256);
                    }
                    catch (Exception ex) {
                        // A read exception counts as an empty read.
                        count = 0;
                    }
                    if (count > 0) {
                        int index;
                        if (this.printerPort.extendedMode) {
                            // the reply data starts 5 bytes after the 0x7F 'D' 'T' marker
                            for (index = 0; index < count - 2; index++) {
                                if (buffer[index] == 127 && buffer[index + 1] == 68 && buffer[index + 2] == 84) {
                                    index += 5;
                                    found = true;
                                    break;
                                }
                            }
                        }
                        else {
                            // Without extended mode any bytes at all count as a reply, taken from
                            // offset 0.
                            found = true;
                            index = 0;
                        }
                        // Zero bytes are left out of the text.
                        for (; index < count && found; index++) {
                            if (buffer[index] != 0) {
                                response = new StringBuilder(String.valueOf(response)).append(String.valueOf((char)buffer[index])).toString();
                            }
                        }
                    }
                    // Once a reply has been seen, the first empty read ends the wait, so a reply
                    // may span several reads but ends at the first pause.
                    if (found && count == 0) {
                        break;
                    }
                    waitMillis(60L);
                }
                // Only a reply that was never found fails; empty text after a found marker still
                // counts as success.
                if (!found) {
                    throw new PrinterException(106, 62102);
                }
                new String(response);
            }
            else if (interfaceType == 16) {
                // Interfaces 16 and 32 run the same handshake and differ only in the status flag
                // checked afterwards.
                handshakeTypeA();
            }
            else if (interfaceType == 32) {
                handshakeTypeB();
            }
            else if (interfaceType == 64) {
                // Interface 64 accepts a printer whose status trips the 60003 check in probeModel;
                // modelCode, modelName and protocolType then keep the values they had before.
                try {
                    probeModel();
                }
                catch (PrinterException ex) {
                    if (ex.subCode != 60003) {
                        throw ex;
                    }
                }
            }
            else {
                // Every other interfaceType, including 0, must pass probeModel in full.
                probeModel();
            }
        }
    }
    
    /**
     * Identifies the model by a status exchange followed by a model-name query, with a maker-name
     * query as fallback, and stores the outcome in modelCode, protocolType and modelName. Each
     * reply is collected by polling read every 20 ms until a deadline.
     */
    public final void probeModel() throws PrinterException {
        // Only the first three of the 11 bytes are set; the rest are sent as zeros.
        final byte[] initCommand = new byte[11];
        initCommand[0] = 16;
        initCommand[1] = 4;
        initCommand[2] = 5;
        final byte[] statusCommand = { 16, 4, 1 };
        final byte[] modelCommand = { 29, 73, 67 };
        final byte[] makerCommand = { 29, 73, 66 };
        // Names searched for in the maker reply; the model path also copies the first or the third
        // into modelName.
        final String nameType1 = new String(new byte[] { 95, 67, 73, 84, 73, 90, 69, 78 });
        final String nameType1Alt = new String(new byte[] { 95, 67, 66, 77 });
        final String nameType2 = new String(new byte[] { 67, 73, 84, 73, 90, 69, 78 });
        final byte[] buffer = new byte[256];
        try {
            final Vector<byte[]> vector = new Vector<byte[]>();
            vector.addElement(initCommand);
            final PrinterPort port = this.printerPort;
            final byte[] packet = new byte[11];
            int offset = 0;
            for (int i = 0; i < vector.size(); i++) {
                final byte[] part = vector.elementAt(i);
                for (int j = 0; j < part.length; j++) {
                    packet[offset++] = part[j];
                }
            }
            port.write(packet);
        }
        catch (Exception ex) {
            throw new PrinterException(106, 62101);
        }
        try {
            final byte[] discard = new byte[256];
            // Drains leftover input while readAvailable returns a positive count; the first read
            // asks for 256 bytes and each later one for at most as many as the previous read
            // returned. Read errors end the draining silently.
            for (int count = 256; count > 0; count = this.printerPort.readAvailable(discard, count)) {}
        }
        catch (Exception ex) {}
        long timeout = 100L;
        // Starts at 255, which no byte from buffer can equal because bytes are signed (-128 to
        // 127). So the first consistent reply never ends the loop, and a status still at 255
        // afterwards means no consistent reply came at all; a reply byte 0xFF is stored as -1.
        int status = 255;
        // ask for the status until the same value is reported twice in a row
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                this.printerPort.write(statusCommand);
            }
            catch (Exception ex) {
                if (attempt > 4) {
                    throw new PrinterException(106, 62101);
                }
                // A failed write skips this attempt, including the widening of the wait window at
                // the end of the loop.
                continue;
            }
            waitMillis(50L);
            // The first attempt waits up to 100 ms for a reply, later ones up to 2000 ms.
            final long deadline = System.currentTimeMillis() + timeout;
            int count = 0;
            while (System.currentTimeMillis() < deadline) {
                try {
                    count = this.printerPort.read(buffer, 256);
                }
                catch (Exception ex) {}
                if (count > 0) {
                    break;
                }
                waitMillis(20L);
            }
            // a reply is usable when it is a single byte or all its bytes are equal
            boolean consistent = false;
            // Example: three bytes 0x12 0x12 0x12 are consistent and give 0x12, while 0x12 0x16 is
            // not and leaves status unchanged.
            if (count > 0 && count > 1) {
                int index;
                for (index = 1; index < count && buffer[0] == buffer[index]; index++) {}
                if (index == count) {
                    consistent = true;
                }
            }
            if (count == 1) {
                consistent = true;
            }
            if (consistent) {
                final byte value = buffer[0];
                // Two consecutive consistent replies with the same value end the polling early;
                // otherwise up to five attempts run and the last consistent value is kept.
                if (status == value) {
                    break;
                }
                status = value;
            }
            // Any attempt that got past its write sets this, so once status is set the model and
            // maker queries below also wait up to 2000 ms.
            timeout = 2000L;
        }
        if (status == 255) {
            throw new PrinterException(106, 62102);
        }
        // Throws when bits 0x02, 0x08 and 0x10 are all set: 0x1E masks to 0x1A and throws, while
        // 0x12 masks to 0x12 and passes. identifyPrinter lets interface 64 continue past this
        // sub-code.
        if ((status & 0x1A) == 26) {
            throw new PrinterException(106, 60003);
        }
        try {
            this.printerPort.write(modelCommand);
        }
        catch (Exception ex) {
            throw new PrinterException(106, 62101);
        }
        waitMillis(50L);
        final long modelDeadline = System.currentTimeMillis() + timeout;
        String modelReply = "";
        boolean complete = false;
        while (System.currentTimeMillis() < modelDeadline) {
            int count = 0;
            try {
                count = this.printerPort.read(buffer, 256);
            }
            catch (Exception ex) {}
            if (count > 0) {
                for (int index = 0; index < count; index++) {
                    // The reply is complete when it already holds an underscore and a zero byte
                    // arrives (the zero is dropped), or when it already holds the three-letter
                    // marker and the last byte of the current read is reached (that byte is kept).
                    if ((modelReply.indexOf('_') != -1 && buffer[index] == 0) || (modelReply.indexOf("CMP") != -1 && index == count - 1)) {
                        if (buffer[index] != 0) {
                            modelReply = new StringBuilder(modelReply).append(String.valueOf((char)buffer[index])).toString();
                        }
                        complete = true;
                        break;
                    }
                    modelReply = new StringBuilder(modelReply).append(String.valueOf((char)buffer[index])).toString();
                }
            }
            if (complete) {
                break;
            }
            waitMillis(20L);
        }
        // Running out of time before either condition throws 60001, even when part of a reply
        // arrived.
        if (!complete) {
            throw new PrinterException(106, 60001);
        }
        // The model text starts right after the first underscore, or at the marker when there is
        // no underscore, and runs to the end of the reply.
        final int underscore = modelReply.indexOf(95);
        int modelStart;
        if (underscore != -1) {
            modelStart = underscore + 1;
        }
        else {
            modelStart = modelReply.indexOf("CMP");
        }
        final String model = new String(modelReply.substring(modelStart));
        // Provisional; overwritten by the switch below or by the maker branch.
        this.protocolType = 1;
        // Matches are substring searches tried in this order and the first hit wins, so a name
        // that contains another listed name must stay above it; moving a longer name below the
        // shorter one it contains would assign the shorter name's code.
        if (model.indexOf("CT-S601II") != -1) {
            this.modelCode = 5003;
        }
        else if (model.indexOf("CT-S651II") != -1) {
            this.modelCode = 5004;
        }
        else if (model.indexOf("CT-S801II") != -1) {
            this.modelCode = 5001;
        }
        else if (model.indexOf("CT-S851II") != -1) {
            this.modelCode = 5002;
        }
        else if (model.indexOf("CT-S251") != -1) {
            this.modelCode = 6001;
        }
        else if (model.indexOf("CT-S255") != -1) {
            this.modelCode = 6101;
        }
        else if (model.indexOf("CT-E651") != -1) {
            this.modelCode = 6102;
        }
        else if (model.indexOf("CT-D151") != -1) {
            this.modelCode = 6103;
        }
        else if (model.indexOf("CT-S257") != -1) {
            this.modelCode = 6104;
        }
        else if (model.indexOf("CT-S751") != -1) {
            this.modelCode = 6105;
        }
        else if (model.indexOf("CT-E601") != -1) {
            this.modelCode = 6106;
        }
        else if (model.indexOf("CT-E301") != -1) {
            this.modelCode = 2006;
        }
        else if (model.indexOf("CT-D101") != -1) {
            this.modelCode = 2007;
        }
        else if (model.indexOf("CT-S601") != -1) {
            this.modelCode = 1003;
        }
        else if (model.indexOf("CT-S651") != -1) {
            this.modelCode = 1004;
        }
        else if (model.indexOf("CT-S801") != -1) {
            this.modelCode = 1001;
        }
        else if (model.indexOf("CT-S851") != -1) {
            this.modelCode = 1002;
        }
        else if (model.indexOf("CT-S253") != -1) {
            this.modelCode = 2003;
        }
        else if (model.indexOf("CT-E351") != -1) {
            this.modelCode = 2004;
        }
        else if (model.indexOf("CT-D150") != -1) {
            this.modelCode = 2005;
        }
        else if (model.indexOf("CT-S310II") != -1) {
            this.modelCode = 2001;
        }
        else if (model.indexOf("CT-S401") != -1) {
            this.modelCode = 2002;
        }
        else if (model.indexOf("CT-S281II") != -1) {
            this.modelCode = 3021;
        }
        else if (model.indexOf("CT-S280II") != -1) {
            this.modelCode = 3011;
        }
        else if (model.indexOf("CT-S281") != -1) {
            this.modelCode = 3001;
        }
        else if (model.indexOf("CT-S2000") != -1) {
            this.modelCode = 4001;
        }
        else if (model.indexOf("CT-S4000") != -1) {
            this.modelCode = 4002;
        }
        else if (model.indexOf("CT-S4500") != -1) {
            this.modelCode = 4003;
        }
        else if (model.indexOf("PMU2XXXIII") != -1) {
            this.modelCode = 3501;
        }
        else if (model.indexOf("PMU3300") != -1) {
            this.modelCode = 3601;
        }
        else if (model.indexOf("CMP-20II") != -1) {
            this.modelCode = 12001;
        }
        else if (model.indexOf("CMP-30II") != -1) {
            this.modelCode = 12002;
        }
        else if (model.indexOf("CMP-20") != -1) {
            this.modelCode = 11001;
        }
        else if (model.indexOf("CMP-30") != -1) {
            this.modelCode = 11002;
        }
        else if (model.indexOf("CMP-40") != -1) {
            this.modelCode = 11003;
        }
        else {
            this.modelCode = 0;
        }
        // No listed name matched: ask for the maker and accept the first of the three names that
        // appears, checked in fixed order after each read, until the deadline; no match ends in
        // 60001.
        if (this.modelCode == 0) {
            // unknown model: fall back to asking for the maker name
            try {
                this.printerPort.write(makerCommand);
            }
            catch (Exception ex) {
                throw new PrinterException(106, 62101);
            }
            waitMillis(50L);
            final long makerDeadline = System.currentTimeMillis() + timeout;
            String makerReply = "";
            while (System.currentTimeMillis() < makerDeadline) {
                int count;
                try {
                    count = this.printerPort.read(buffer, 256);
                }
                catch (Exception ex) {
                    count = 0;
                }
                if (count > 0) {
                    for (int index = 0; index < count; index++) {
                        makerReply = new StringBuilder(String.valueOf(makerReply)).append(String.valueOf((char)buffer[index])).toString();
                    }
                }
                // The reply accumulates across reads, so a name split over two reads is still
                // found.
                if (makerReply.indexOf(nameType1) != -1) {
                    this.modelName = new String(nameType1);
                    this.protocolType = 1;
                    return;
                }
                if (makerReply.indexOf(nameType1Alt) != -1) {
                    this.modelName = new String(nameType1Alt);
                    this.protocolType = 1;
                    return;
                }
                if (makerReply.indexOf(nameType2) != -1) {
                    this.modelName = new String(nameType2);
                    this.protocolType = 2;
                    return;
                }
                waitMillis(20L);
            }
            throw new PrinterException(106, 60001);
        }
        int protocolType;
        // Every code the table above can assign is listed here, so the default 0 applies only to a
        // code added to the table without a case.
        switch (this.modelCode) {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2007:
            case 3001:
            case 3011:
            case 3021:
            case 3501:
            case 3601:
            case 4001:
            case 4002:
            case 4003:
            case 5001:
            case 5002:
            case 5003:
            case 5004:
            case 6001:
            case 6101:
            case 6102:
            case 6103:
            case 6104:
            case 6105:
            case 6106: {
                protocolType = 1;
                break;
            }
            case 11001:
            case 11002:
            case 11003:
            case 12001:
            case 12002: {
                protocolType = 2;
                break;
            }
            default: {
                protocolType = 0;
                break;
            }
        }
        this.protocolType = protocolType;
        String modelName;
        // modelName follows protocolType, so protocol 0 would get the third name.
        if (this.protocolType == 1) {
            modelName = new String(nameType1);
        }
        else {
            modelName = new String(nameType2);
        }
        this.modelName = modelName;
    }
    
    /**
     * In extended mode, switches mode with the same header-prefixed 5-byte command as the
     * interface 8 path, flushes input, then waits for status flag 16; without extended mode it
     * only flushes.
     */
    public final void handshakeTypeA() throws PrinterException {
        try {
            if (this.printerPort.extendedMode) {
                final Vector<byte[]> vector = new Vector<byte[]>();
                final byte[] header = ConnectionType.commandHeader;
                vector.addElement(header);
                final int headerLength = header.length;
                final byte[] modeCommand = new byte[5];
                modeCommand[1] = 1;
                modeCommand[2] = 83;
                modeCommand[3] = 80;
                modeCommand[4] = 49;
                vector.addElement(modeCommand);
                // Unlike the fixed 13 bytes on the interface 8 path, the packet here is sized from
                // the actual header length.
                final int totalLength = headerLength + modeCommand.length;
                final PrinterPort port = this.printerPort;
                final byte[] packet = new byte[totalLength];
                int offset = 0;
                for (int i = 0; i < vector.size(); i++) {
                    final byte[] part = vector.elementAt(i);
                    for (int j = 0; j < part.length; j++) {
                        packet[offset++] = part[j];
                    }
                }
                port.write(packet);
            }
        }
        catch (Exception ex) {
            throw new PrinterException(106, 62101);
        }
        try {
            final byte[] discard = new byte[256];
            // Flush errors are ignored, while a failed mode write reports 62101.
            while (this.printerPort.readAvailable(discard, 256) > 0) {}
        }
        catch (Exception ex) {}
        if (this.printerPort.extendedMode) {
            this.checkStatusFlag((byte)16);
        }
    }
    
    /**
     * Same sequence as handshakeTypeA, but waits for status flag 8.
     */
    public final void handshakeTypeB() throws PrinterException {
        try {
            if (this.printerPort.extendedMode) {
                final Vector<byte[]> vector = new Vector<byte[]>();
                final byte[] header = ConnectionType.commandHeader;
                vector.addElement(header);
                final int headerLength = header.length;
                final byte[] modeCommand = new byte[5];
                modeCommand[1] = 1;
                modeCommand[2] = 83;
                modeCommand[3] = 80;
                modeCommand[4] = 49;
                vector.addElement(modeCommand);
                final int totalLength = headerLength + modeCommand.length;
                final PrinterPort port = this.printerPort;
                final byte[] packet = new byte[totalLength];
                int offset = 0;
                for (int i = 0; i < vector.size(); i++) {
                    final byte[] part = vector.elementAt(i);
                    for (int j = 0; j < part.length; j++) {
                        packet[offset++] = part[j];
                    }
                }
                port.write(packet);
            }
        }
        catch (Exception ex) {
            throw new PrinterException(106, 62101);
        }
        try {
            final byte[] discard = new byte[256];
            while (this.printerPort.readAvailable(discard, 256) > 0) {}
        }
        catch (Exception ex) {}
        if (this.printerPort.extendedMode) {
            this.checkStatusFlag((byte)8);
        }
    }
    
    /**
     * Checks a dotted four-part address and a port, for interface types 8, 16 and 32 waits for
     * status queries to answer before opening port kind 6, checks the status again after opening,
     * and then identifies the printer. Bad arguments return 1101; failures throw PrinterException.
     */
    public final int connectTcp(final int port, final String address, final int timeout) {
        try {
            if (address == null) {
                return 1101;
            }
            // Each of the four parts is parsed as a decimal number and must lie in 0..255; a part
            // of 256 fails the range check and a three-part string fails the count. Values over
            // 32767 fail parseShort and also return 1101.
            final String[] split = address.split("\\.");
            if (split.length != 4) {
                return 1101;
            }
            for (int i = 0; i < 4; ++i) {
                final short octet;
                try {
                    octet = Short.parseShort(split[i]);
                }
                catch (NumberFormatException ex) {
                    return 1101;
                }
                if (octet < 0 || 255 < octet) {
                    return 1101;
                }
            }
            // The port must be within 0..65535, checked after the address so both argument errors
            // share 1101.
            if (65535 < port || port < 0) {
                return 1101;
            }
            final byte interfaceType = this.interfaceType;
            detect: {
                switch (interfaceType) {
                    // Interface 32, like 8 below, polls query type 1 until it answers 0 and then
                    // stores 1 as connectionType; an answer of 1 fails at once with 62001. When
                    // time runs out, a last answer of 2 gives 62002 and anything else, including
                    // no answer (-1), gives 62000.
                    case 32: {
                        final long deadline = System.currentTimeMillis() + timeout;
                        int result = -1;
                        while (true) {
                            final long remaining = deadline - System.currentTimeMillis();
                            if (0L >= remaining) {
                                break;
                            }
                            result = searchWithBackoff(1, remaining, address);
                            if (0 == result) {
                                this.connectionType = 1;
                                break detect;
                            }
                            if (1 == result) {
                                throw new PrinterException(106, 62001);
                            }
                            // Pause between rounds; each round is itself a searchWithBackoff call
                            // limited to the remaining time.
                            waitMillis(100L);
                        }
                        if (2 == result) {
                            throw new PrinterException(106, 62002);
                        }
                        throw new PrinterException(106, 62000);
                    }
                    // Interface 16 tries query 3 first, and an answer of 0 stores connectionType
                    // 3. An answer of 1 switches to query 2 with a fresh full timeout window, so
                    // detection can take up to twice timeout.
                    case 16: {
                        final long waitTime = timeout;
                        final long deadline = System.currentTimeMillis() + waitTime;
                        int result = -1;
                        while (true) {
                            final long remaining = deadline - System.currentTimeMillis();
                            if (0L >= remaining) {
                                break;
                            }
                            result = searchWithBackoff(3, remaining, address);
                            if (0 == result) {
                                this.connectionType = 3;
                                break detect;
                            }
                            if (1 == result) {
                                break;
                            }
                            waitMillis(100L);
                        }
                        // Reached after a 1 from query 3 or when the first window expires; only
                        // the 1 case runs the second phase.
                        if (1 == result) {
                            final long secondDeadline = System.currentTimeMillis() + waitTime;
                            while (true) {
                                final long remaining = secondDeadline - System.currentTimeMillis();
                                if (0L >= remaining) {
                                    break;
                                }
                                result = searchWithBackoff(2, remaining, address);
                                if (0 == result) {
                                    this.connectionType = 2;
                                    break detect;
                                }
                                if (1 == result) {
                                    throw new PrinterException(106, 62001);
                                }
                                waitMillis(100L);
                            }
                        }
                        // result holds the last answer from whichever phase ran last.
                        if (2 == result) {
                            throw new PrinterException(106, 62002);
                        }
                        throw new PrinterException(106, 62000);
                    }
                    case 8: {
                        final long deadline = System.currentTimeMillis() + timeout;
                        int result = -1;
                        while (true) {
                            final long remaining = deadline - System.currentTimeMillis();
                            if (0L >= remaining) {
                                break;
                            }
                            result = searchWithBackoff(1, remaining, address);
                            if (0 == result) {
                                this.connectionType = 1;
                                break detect;
                            }
                            if (1 == result) {
                                throw new PrinterException(106, 62001);
                            }
                            waitMillis(100L);
                        }
                        if (2 == result) {
                            throw new PrinterException(106, 62002);
                        }
                        throw new PrinterException(106, 62000);
                    }
                }
            }
            // For interfaces 8, 16 and 32 a failed post-open check allows one more open and check
            // after closing and pausing 200 ms; other interfaces open once.
            boolean canRetry = true;
            for (int attempt = 0; attempt < 2; ++attempt) {
                try {
                    this.openConnection(timeout, 6, address, port, null, null);
                }
                catch (Exception ex) {
                    if (!(ex instanceof PrinterException)) {
                        throw ex;
                    }
                    // For other interface types an open failure is rethrown as it is; for 8, 16
                    // and 32 it is replaced by sub-code 62100.
                    if (interfaceType != 8 && interfaceType != 16 && interfaceType != 32) {
                        throw ex;
                    }
                    throw new PrinterException(106, 62100);
                }
                // Interfaces without detection skip the post-open check and go straight to
                // identification.
                if (interfaceType != 8 && interfaceType != 16 && interfaceType != 32) {
                    break;
                }
                try {
                    waitMillis(10L);
                    // The check reuses the query type chosen during detection and needs the answer
                    // 2; a 0 gets one more query after 100 ms, so 0 then 2 passes, while 0 twice,
                    // 1 or no answer fail with 62003.
                    int status = searchWithBackoff(this.connectionType, 2000L, address);
                    if (0 == status) {
                        waitMillis(100L);
                        status = searchWithBackoff(this.connectionType, 2000L, address);
                    }
                    if (2 != status) {
                        throw new PrinterException(106, 62003);
                    }
                }
                catch (PrinterException ex) {
                    // The port is closed before retrying so the second openConnection starts
                    // fresh; a second failure is rethrown.
                    this.closeConnection();
                    if (!canRetry) {
                        throw ex;
                    }
                    waitMillis(200L);
                    canRetry = false;
                    continue;
                }
                break;
            }
            // Identification runs once the loop ends by break; on failure the port is closed
            // before rethrowing.
            try {
                this.identifyPrinter();
                return 0;
            }
            catch (PrinterException ex) {
                this.closeConnection();
                throw ex;
            }
        }
        catch (Throwable thrown) {
            // Catching Throwable and rethrowing it unchanged lets the checked PrinterException
            // pass out although the method declares no exceptions.
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Sends the header-prefixed 4-byte status query, then polls every 60 ms for up to 2000 ms for
     * a status byte that matches flag; no match by then throws 62003. Only flags 16 and 8 can ever
     * succeed.
     */
    public final void checkStatusFlag(final byte flag) throws PrinterException {
        final Vector<byte[]> vector = new Vector<byte[]>();
        final byte[] header = ConnectionType.commandHeader;
        vector.addElement(header);
        final int headerLength = header.length;
        final byte[] statusQuery = new byte[4];
        statusQuery[2] = 71;
        statusQuery[3] = 85;
        vector.addElement(statusQuery);
        final int queryLength = statusQuery.length;
        try {
            final PrinterPort port = this.printerPort;
            final byte[] packet = new byte[headerLength + queryLength];
            int offset = 0;
            for (int i = 0; i < vector.size(); i++) {
                final byte[] part = vector.elementAt(i);
                for (int j = 0; j < part.length; j++) {
                    packet[offset++] = part[j];
                }
            }
            port.write(packet);
        }
        catch (Exception ex) {
            throw new PrinterException(106, 62101);
        }
        waitMillis(60L);
        final byte[] buffer = new byte[256];
        final long deadline = System.currentTimeMillis() + 2000L;
        boolean ready = false;
        while (System.currentTimeMillis() < deadline) {
            int count = 0;
            try {
                count = this.printerPort.read(buffer, 256);
            }
            catch (Exception ex) {}
            if (count > 0) {
                // the status byte follows 5 bytes after the 0x7F 'G' 'U' marker
                for (int index = 0; index < count - 3; ++index) {
                    if (buffer[index] == 127 && buffer[index + 1] == 71 && buffer[index + 2] == 85) {
                        index += 5;
                        // Flag 16 needs either of the two lowest bits and flag 8 either of bits
                        // 0x04 and 0x08: a status byte 0x04 satisfies 8 but not 16. The loop bound
                        // keeps index + 2 in range, and index < count guards the jump of 5.
                        if (index < count && ((flag == 16 && (buffer[index] & 0x3) != 0x0) || (flag == 8 && (buffer[index] & 0xC) != 0x0))) {
                            ready = true;
                        }
                    }
                }
            }
            // ready never goes back to false, so a later marker in the same read with a
            // non-matching byte does not undo it.
            if (ready) {
                break;
            }
            waitMillis(60L);
        }
        if (!ready) {
            throw new PrinterException(106, 62003);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
