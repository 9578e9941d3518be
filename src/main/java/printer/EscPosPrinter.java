/*
 * Drives an ESC/POS receipt printer over a PrinterPort, on top of BasePrinter's buffering and text
 * pipeline. The constructor picks layout, capability flags and a speed profile from the
 * connector's modelCode, and collects the charset alias lists that setCharset later uses to choose
 * codePage. Each output method either appends its bytes to bufferedData while buffering is on,
 * often with addWaitTime, or sends them at once through sendCommand. printerCheck polls the
 * printer with DLE EOT status requests through readStatusBytes and packs the answers into
 * cpStateQuad, which queryState and getStatusByte then mask. close runs that check for
 * flow-controlled ports without status support, then disconnects.
 */
package printer;

import app.printer.EscPosCommands;
import errors.PrinterException;
import port.PortException;
import port.PrinterPort;
import printer.driver.BitmapCommand;
import printer.driver.ByteWriter;
import printer.driver.PrinterState;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;
import java.util.Vector;

public final class EscPosPrinter extends BasePrinter {

    /**
     * Every charset the JVM offers, keyed by canonical name; loaded once in the static block and
     * scanned by each constructor call.
     */
    public static final SortedMap cpStateOld;

    /**
     * Lowercased aliases of the shift_jis charset, filled by the constructor; setCharset compares
     * lowercased names against it.
     */
    public final ArrayList aliasT = new ArrayList<>();
    /**
     * Lowercased aliases of the utf-8 charset, filled and used the same way as aliasT.
     */
    public final ArrayList aliasV = new ArrayList<>();

    // bit field of printer status, updated with the readStatus method
    public int cpStateQuad = 0;

    // appended to the buffered data when fastBytes > 0
    public final byte[] trailerBytes = {};

    /**
     * Comma-separated list that every modelCode branch of the constructor assigns to symbologies.
     */
    public static final String SYMBOLOGIES = "e,f,g,h,j,k,l,m,n,{,\u0083,\u0084,\u0085,\u0086,\u0087,\u0088,\u0089,\u00cc";

    public int charSpacing;
    public int charScale;
    public int fontWidth;
    public String textBuffer;
    public boolean hasStatus;
    public boolean hasPulse;
    public boolean hasGraphics;
    /**
     * 1 for the model groups that also get hasPulse, 0 for the rest.
     */
    public int bufferMode;
    public boolean isOnline;
    public boolean queue;
    public int numberOfRetries;
    public boolean paused;
    public boolean deleted;
    /**
     * Chosen by setCharset from the alias lists; 0 when the name matches neither list.
     */
    public int codePage;

    /**
     * When false, openDrawer refuses with 1101 and sends nothing.
     */
    public boolean isReady;
    /**
     * Only when true does writeBytes add wait time for an ESC byte followed by 30.
     */
    public boolean senseEnabled;
    /**
     * Set per model to 0 to 3; initialize appends trailerBytes only when it is above 0.
     */
    public int fastBytes;

    static {
        cpStateOld = Charset.availableCharsets();
    }

    /**
     * The alias lists must be filled before setCharset runs, since it looks names up in them; the
     * connector's printerPort must be a PrinterPort, as later methods cast it, and models 3501 and
     * 3601 set its flowControl here.
     */
    public EscPosPrinter(String charsetName, PrinterConnector conn) {
        isReady = true;
        senseEnabled = true;
        fastBytes = 0;
        boolean found_tw = false;
        boolean found_utf8 = false;
        // Stops collecting each list after its first match, so a second charset with the same name
        // cannot add to it.
        for (Charset charSet1 : (Collection<Charset>)cpStateOld.values()) {
            if (!found_tw && charSet1.name().toLowerCase().equals("shift_jis")) {
                String aliasList[] = charSet1.aliases().toArray(new String[0]);
                for (String it : aliasList)
                    aliasT.add(it.toLowerCase());
                found_tw = true;
                continue;
            }
            if (!found_utf8 && charSet1.name().toLowerCase().equals("utf-8")) {
                String aliasList[] = charSet1.aliases().toArray(new String[0]);
                for (String it : aliasList)
                    aliasV.add(it.toLowerCase());
                found_utf8 = true;
            }
        }
        setCharset(charsetName);
        port = conn.printerPort;
        modelCode = conn.modelCode;
        modelName = conn.modelName;
        charSpacing = 1;
        charScale = 1;
        fontWidth = 0;
        recLineSpacing = 0;
        textBuffer = new String(new char[]{});
        commands = new EscPosCommands(4);
        settings = new PrinterState(commands);
        waitBase = 8000L;
        fontSize = 12;
        // Unknown model codes take the default branch: 938 wide, no status, pulse or graphics,
        // storageMode 1, fastBytes 0.
        switch (modelCode) {
            case 3001:
                fontWidth = 24;
                recLineSpacing = 34;
                heightList = "24,17,24";
                spacingList = "30,30,30";
                symbologies = SYMBOLOGIES;
                marginLeft = 384;
                widthList = "12,9,12";
                width = 938;
                hasStatus = false;
                hasPulse = false;
                hasGraphics = false;
                storageMode = 1;
                maxBytes = 262144;
                bufferMode = 0;
                isReady = true;
                senseEnabled = false;
                fastBytes = 0;
                break;
            case 3011:
            case 3021:
                fontWidth = 24;
                recLineSpacing = 34;
                heightList = "24,17,24";
                spacingList = "30,30,30";
                symbologies = SYMBOLOGIES;
                marginLeft = 384;
                widthList = "12,9,12";
                width = 938;
                hasStatus = true;
                hasPulse = false;
                hasGraphics = false;
                storageMode = 2;
                maxBytes = 393216;
                bufferMode = 0;
                isReady = false;
                senseEnabled = false;
                fastBytes = 1;
                break;
            case 3501:
                fontWidth = 24;
                recLineSpacing = 34;
                heightList = "24,17,24";
                spacingList = "30,30,30";
                symbologies = SYMBOLOGIES;
                marginLeft = 576;
                widthList = "12,9,12";
                width = 938;
                hasStatus = false;
                hasPulse = false;
                hasGraphics = false;
                storageMode = 1;
                maxBytes = 262144;
                bufferMode = 0;
                isReady = false;
                fastBytes = 0;
                ((PrinterPort) port).flowControl = true;
                break;
            case 3601:
                fontWidth = 24;
                recLineSpacing = 34;
                heightList = "24,17,24";
                spacingList = "30,30,30";
                symbologies = SYMBOLOGIES;
                marginLeft = 576;
                widthList = "12,9,12";
                width = 1662;
                hasStatus = true;
                hasPulse = false;
                hasGraphics = false;
                storageMode = 1;
                maxBytes = 262144;
                bufferMode = 0;
                isReady = false;
                fastBytes = 1;
                ((PrinterPort) port).flowControl = true;
                break;
            case 1001:
            case 1002:
            case 1003:
            case 1004:
                spacingList = "30,30,30";
                symbologies = SYMBOLOGIES;
                fontWidth = 24;
                recLineSpacing = 34;
                heightList = "24,17,24";
                width = 1662;
                marginLeft = 576;
                widthList = "12,9,12";
                hasStatus = true;
                hasPulse = true;
                hasGraphics = false;
                storageMode = 2;
                maxBytes = 393216;
                bufferMode = 1;
                isReady = true;
                fastBytes = 1;
                break;
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2007:
                spacingList = "30,30,30";
                symbologies = SYMBOLOGIES;
                fontWidth = 24;
                recLineSpacing = 34;
                heightList = "24,17,24";
                width = 1662;
                marginLeft = 576;
                widthList = "12,9,12";
                hasStatus = true;
                hasPulse = true;
                hasGraphics = false;
                storageMode = 2;
                maxBytes = 393216;
                bufferMode = 1;
                isReady = true;
                fastBytes = 2;
                break;
            case 4001:
            case 4002:
                if (modelCode == 4001) {
                    marginLeft = 576;
                    widthList = "12,9,12";
                } else {
                    marginLeft = 832;
                    widthList = "12,9,12";
                }
                fontWidth = 24;
                recLineSpacing = 34;
                heightList = "24,17,24";
                spacingList = "30,30,30";
                symbologies = SYMBOLOGIES;
                width = 1662;
                hasStatus = false;
                hasPulse = false;
                hasGraphics = false;
                storageMode = 2;
                maxBytes = 393216;
                bufferMode = 0;
                isReady = true;
                fastBytes = 0;
                break;
            case 4003:
                spacingList = "30,30,30";
                symbologies = SYMBOLOGIES;
                fontWidth = 24;
                recLineSpacing = 34;
                heightList = "24,17,24";
                width = 1662;
                marginLeft = 832;
                widthList = "12,9,12";
                hasStatus = true;
                hasPulse = true;
                hasGraphics = false;
                storageMode = 2;
                maxBytes = 393216;
                bufferMode = 1;
                isReady = true;
                fastBytes = 2;
                break;
            case 6001:
            case 5001:
            case 5002:
            case 5003:
            case 5004:
            case 6101:
            case 6102:
            case 6103:
            case 6104:
            case 6105:
            case 6106:
                if (modelCode == 6001) {
                    marginLeft = 432;
                    widthList = "12,9,12";
                } else {
                    marginLeft = 576;
                    widthList = "12,9,12";
                }
                spacingList = "30,30,30";
                symbologies = SYMBOLOGIES;
                fontWidth = 24;
                recLineSpacing = 34;
                heightList = "24,17,24";
                width = 1662;
                hasStatus = true;
                hasPulse = true;
                hasGraphics = true;
                storageMode = 2;
                maxBytes = 393216;
                bufferMode = 1;
                isReady = true;
                fastBytes = 3;
                break;
            default:
                fontWidth = 24;
                recLineSpacing = 34;
                heightList = "24,17,24";
                spacingList = "30,30,30";
                symbologies = SYMBOLOGIES;
                marginLeft = 576;
                widthList = "12,9,12";
                width = 938;
                hasStatus = false;
                hasPulse = false;
                hasGraphics = false;
                storageMode = 1;
                maxBytes = 262144;
                bufferMode = 0;
                isReady = true;
                fastBytes = 0;
                break;
        }
        // Models not listed keep 100; for example 2006 maps to 400 and 4002 to 200 before being
        // passed to applySpeedProfile.
        int speed = 100;
        switch (modelCode) {
            case 6001:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 2001:
            case 2002:
                speed = 250;
                break;
            case 2003:
            case 2004:
            case 2005:
            case 5001:
            case 5002:
            case 5003:
            case 5004:
            case 6101:
            case 6102:
            case 6103:
                speed = 300;
                break;
            case 2006:
            case 2007:
            case 6104:
            case 6105:
            case 6106:
                speed = 400;
                break;
            case 4001:
            case 4002:
            case 4003:
                speed = 200;
                break;
            default:
                break;
        }
        settings.applySpeedProfile(speed);
        isOnline = true;
        queue = false;
        numberOfRetries = 2;
        paused = false;
        charScale = 1;
        settings.mode = 203;
        settings.errorCode = 203;
        settings.xScale = 1;
        settings.yScale = 1;
        Math.round(102.0F / Float.valueOf(recLineSpacing).floatValue());
        scaleRatio(fontSize);
        // Uses the marginLeft, fontWidth and recLineSpacing just chosen by the model switch, so it
        // must stay after it.
        adjustLine(marginLeft, fontWidth, fontWidth, recLineSpacing);
        deleted = false;
    }

    @Override
    public final byte[] readBuffer(int timeout) throws PrinterException {
        byte[] dataBuf = new byte[1024];
        byte[] mergedBuf = new byte[0];
        if (timeout >= 0) {
            int totalReceived = 0;
            long endTime = System.currentTimeMillis() + timeout;
            while (true) {
                try {
                    // Each read reuses dataBuf, so the received bytes are copied into a new array
                    // one larger run at a time before the next read.
                    int received = ((PrinterPort) port).read(dataBuf, 1024);
                    if (received > 0) {
                        totalReceived += received;
                        byte[] grownBuf = new byte[totalReceived];
                        System.arraycopy(mergedBuf, 0, grownBuf, 0, mergedBuf.length);
                        System.arraycopy(dataBuf, 0, grownBuf, mergedBuf.length, received);
                        mergedBuf = grownBuf;
                    }
                    // A short read means the printer has nothing more queued; a read of 0 after
                    // earlier data means the same, while a full 1024 bytes loops again to drain
                    // the rest.
                    if ((received > 0 && received < 1024) || (received == 0 && totalReceived > 0)) {
                        break;
                    }
                } catch (PortException portEx) {
                    switch (portEx.code) {
                        case 1009:
                            throw new PrinterException(108);
                        // Port code 1010 is not fatal here: the loop sleeps and retries until
                        // endTime, unlike sendRaw which turns it into 112.
                        case 1010:
                            break;
                        default:
                            throw new PrinterException(111);
                    }
                }
                try {
                    Thread.sleep(10L);
                } catch (Exception ignored) {
                }
                if (System.currentTimeMillis() >= endTime) {
                    break;
                }
            }
            return mergedBuf;
        }
        throw new PrinterException(1101);
    }

    @Override
    public final void prepare() {
        // Zeroing fixedWait makes later initialize and readStatusBytes calls fall back to waitBase
        // plus elapsedMillis as their timeout.
        fixedWait = 0;
    }

    @Override
    public final void printWatermark(int imageMode) throws PrinterException {
        // Only models 6001, 5001 to 5004 and 6101 to 6106 set hasGraphics, so every other model
        // gets 106.
        if (!hasGraphics) {
            throw new PrinterException(106);
        }

        if (imageMode < 0 || imageMode > 1) {
            throw new PrinterException(106);
        }

        int xLen = toHorizontalDots(0);
        int yLen = toVerticalDots(0);


        // Builds the image command from the chosen mode and the dot counts, then queues or sends
        // it like the other output methods.
        byte[] data = (new BitmapCommand(
                imageMode,
                xLen,
                yLen)).payload;
        if (buffering) {
            bufferedData.add(data);
        } else {
            sendCommand(data);
        }
    }

    @Override
    public final int close() {
        // Only flow-controlled ports whose model lacks status support get a printerCheck here; its
        // return code is ignored and close always returns 0.
        if (((PrinterPort) port).flowControl && !hasStatus) {
            printerCheck();
        }
        // now flush
        disconnect();
        return 0;
    }

    @Override
    public final void initialize() throws PrinterException {
        // Collects byte chunks in order and copies them into one array, so each chunk's length
        // must be added to total.
        int total = 0;
        Vector vector = new Vector();

        byte[] leading;
        switch (commands.printerModel) {
            case 4:
                // ESC @ resets the printer; both branches send the same two bytes.
                leading = new byte[]{27, 64};
                break;
            default:
                leading = new byte[]{27, 64};
                break;
        }
        vector.addElement(leading);
        total += leading.length;

        if (fastBytes > 0 && trailerBytes != null) {
            vector.addElement(trailerBytes);
            total += trailerBytes.length;
        }
        byte bytes[] = new byte[total];
        int off = 0;
        for (int i = 0; i < vector.size(); i++) {
            byte chunk[] = (byte[]) vector.elementAt(i);
            for (int j = 0; j < chunk.length; j++) {
                bytes[off++] = chunk[j];
            }
        }

        // A nonzero fixedWait overrides the computed wait; after prepare it is 0, so with waitBase
        // 8000 and elapsedMillis 500 the wait is 8500.
        long timeout = fixedWait != 0 ? fixedWait : (waitBase + elapsedMillis);
        writeAndWait(bytes, false, timeout);
    }

    @Override
    public final int openDrawer(int type) throws PrinterException {

        // Models 3011, 3021, 3501 and 3601 start with isReady false, so their drawer requests
        // return 1101.
        if (!isReady) {
            return 1101;
        }
        switch (type) {
            case 1:
            case 2:
                // ESC p with pin byte 0 for type 1 or 1 for type 2, then pulse times 25 and 250.
                byte data[] = {27, 112, (byte) (type - 1), 25, (byte) 250};
                if (buffering) {
                    bufferedData.add(data);
                    addWaitTime(8, 1);
                } else {
                    sendCommand(data);
                }
                return 0;
            default:
                return 1101;
        }
    }

    @Override
    public final int writeBytes(byte[] data) throws PrinterException {

        if (data == null) {
            return 1101;
        }

        if (jobMode == 1) {
            outputBuffers.add(data);
        } else {
            if (buffering) {
                bufferedData.add(data);
                int i = 1;
                // Scans byte pairs, so i is the index of the second byte of each candidate
                // command.
                while (i < data.length) {
                    //drawer
                    if ((data[i - 1] == 0x1B) && (data[i] == 0x70)) {
                        // For 1B 70 00 19 FA at the start, i is 1, i+3 is 4 and fits in 5 bytes,
                        // so addWaitTime(9, 25 + 250) adds 275; the & 0xff keeps pulse bytes above
                        // 127 from turning negative.
                        if (i + 3 < data.length &&
                                (data[i + 1] == 0 || data[i + 1] == 1 ||
                                        data[i + 1] == 0x30 || data[i + 1] == 0x31)) {
                            addWaitTime(
                                    9, (data[i + 2] & 0xff) + (data[i + 3] & 0xff));
                        }
                        // Together with the i++ below this jumps five places past ESC p, so its
                        // pulse bytes are not rescanned as a new command.
                        i += 4;
                    } else if (senseEnabled && (data[i - 1] == 0x1B) && (data[i] == 30)) {
                        // The extra i++ plus the one below skips past both bytes of this pair.
                        addWaitTime(11, 1);
                        i++;
                    }
                    i++;
                }
                return 0;
            } else {
                sendCommand(data);
            }
        }
        return 0;
    }

    @Override
    public final int printNVBitmap(int number) throws PrinterException {
        if (number <= 0 || number > 20) {
            return 1101;
        }

        ByteWriter writer = new ByteWriter();
        // The third header byte stays 0, so the ESC J prefix carries a zero argument.
        byte[] header = new byte[3];
        header[0] = 0x1B;
        header[1] = (byte) 'J';
        writer.writeArray(header);
        // storageMode, 1 or 2 per model, is passed on so the stored-image command matches the
        // model.
        writer.writeArray(commands.nvImagePrintCommand(number, storageMode));
        if (buffering) {
            bufferedData.add(writer.toByteArray());
            addWaitTime(7, 1);
        } else {
            sendCommand(writer.toByteArray());
        }
        return 0;
    }

    @Override
    public final int printStyledText(
            int alignment, int fontStyle, int size, String text) throws PrinterException {

        if (text == null) {
            return 1101;
        }

        if (alignment != 0 && alignment != 1 && alignment != 2) {
            return 1101;
        }

        // Accepts 0 or any value with at least one of bits 1, 2, 8, 16 or 128 set; other bits are
        // then ignored.
        if (fontStyle != 0 && (fontStyle & 1) != 1 &&
                (fontStyle & 2) != 2 && (fontStyle & 8) != 8 &&
                (fontStyle & 16) != 16 && (fontStyle & 128) != 128) {
            return 1101;
        }

        if (size > 0xFF) {
            return 1101;
        }

        // The high nibble and the low nibble must each be 0 to 7, so 0x77 is the largest size;
        // 0x80 or 0x08 return 1101.
        if ((size & 0xF0) > 0x70 || (size & 0x0F) > 0x07) {
            return 1101;
        }

        String command = new String("");

        if (1 == alignment) {
            command += "\u001b|cA";
        } else if (2 == alignment) {
            command += "\u001b|rA";
        }

        // Bit 1 wins over bit 2, so a fontStyle of 3 picks the 2fT font.
        if (1 == (fontStyle & 1)) {
            command += "\u001b|2fT";
        } else if (2 == (fontStyle & 2)) {
            command += "\u001b|3fT";
        } else {
            command += "\u001b|1fT";
        }

        if (8 == (fontStyle & 8)) {
            command += "\u001b|bC";
        }

        if (16 == (fontStyle & 16)) {
            command += "\u001b|uC";
        }

        if (128 == (fontStyle & 128)) {
            command += "\u001b|rvC";
        }

        // Each nibble gives a multiplier one above its value: size 0x21 gives width 3 and height
        // 2, adding |3hC and |2vC.
        int width = (size & 0xf0) / 16 + 1;
        int height = (size & 0x0f) + 1;

        if (width > 1) {
            command += (char) 0x1B + String.format("|%dhC", width);
        }

        if (height > 1) {
            command += (char) 0x1B + String.format("|%dvC", height);
        }

        command += text;
        printText(command);
        return 0;
    }

    @Override
    public final int printerCheck() {
        int ret = 0;

        try {
            // DLE EOT 1 asks for the first status byte; its bit 0x4 becomes base 2.
            byte[] readData = readStatusBytes(new byte[]{16, 4, 1});
            byte reg = readData[0];
            int base = ((reg & 0x4) != 0 ? 2 : 0);
            int detail;

            // Bit 0x8 of the first byte decides which second status request to send.
            if ((reg & 0x8) != 0) {
                readData = readStatusBytes(new byte[]{16, 4, 2});
                reg = readData[0];
                // Bits 0x4 and 0x20 map to 0x10 and 0x20; when neither is set detail becomes 0x80,
                // so this branch never leaves detail at 0.
                detail = (reg & 0x4) != 0 ? 0x10 : 0;
                if ((reg & 0x20) != 0) {
                    detail |= 0x20;
                }
                if (detail == 0) {
                    detail = 0x80;
                }
            } else {
                readData = readStatusBytes(new byte[]{16, 4, 4});
                reg = readData[0];
                // Either of bits 0x4 and 0x8 gives 0x4; bit 0x40 adds 0x1 only on flow-controlled
                // ports.
                detail = (reg & 0xC) != 0 ? 0x4 : 0;
                if (((PrinterPort) port).flowControl) {
                    if ((reg & 0x40) != 0) {
                        detail |= 0x1;
                    }
                }
            }
            // For example first byte 0x0C and second byte 0x20 give base 2 and detail 0x20, so
            // cpStateQuad is 0x22 and queryState returns 0x20.
            cpStateQuad = detail + base;
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Sends cmdBytes and reads the reply up to five times, returning one status byte only after
     * the same accepted byte has arrived on two attempts in a row; otherwise it throws.
     */
    public final byte[] readStatusBytes(byte[] cmdBytes) throws Exception {
        byte buffer[] = new byte[64];
        int numRead = 0;
        byte prevStatus = 0;

        for (int attemptCount = 0; attemptCount < 5; attemptCount++) {
            try{
                writeAndWait(cmdBytes, false,
                        fixedWait != 0 ? fixedWait : waitBase + elapsedMillis);
            } catch (PrinterException e) {
                throw new Exception("");
            }

            //Read response
            long endTime = System.currentTimeMillis() + 2000; // 2sec
            // Polls peekBlock without sleeping until bytes appear or two seconds pass, then reads
            // exactly that many bytes off the port.
            do {
                try{
                    numRead = ((PrinterPort) port).peekBlock(buffer, 64);
                } catch (PortException e) {
                    throw new Exception("");
                }
                if ( numRead > 0 ) {
                    ((PrinterPort) port).readChunk(buffer,numRead);
                    break;
                }
            } while (System.currentTimeMillis() < endTime);
            // A reply of several identical bytes counts as one byte; any differing byte leaves
            // numRead above 1, which resets prevStatus.
            if (numRead > 1) {
                byte status = buffer[0];
                for (int i=1;i<numRead;i++) {
                    if (status != buffer[i]) break;
                    if (i==numRead-1) {
                        numRead = 1;//make it read as only 1 byte
                    }
                }
            }
            if (numRead==1) {
                byte status = buffer[0];
                // accept a status byte only once the same one was received twice in a row
                if ((status & 0x93) == 0x12 && status == prevStatus) {
                    break;
                }
                prevStatus = status;
                // Clearing numRead means that if the attempts run out here, the check after the
                // loop throws instead of returning an unconfirmed byte.
                numRead = 0;
            } else {
                prevStatus = 0;
            }
        }
        // numRead is 1 only after the break above, so this throws whenever no byte was confirmed.
        if ( numRead != 1 ) {
            throw new Exception("");
        }

        return new byte[]{ buffer[0] };
    }

    @Override
    public final void setCharset(String encoding) {
        if (encoding == "") {
            charset = System.getProperty("file.encoding");
            codePage = 0;
        } else {
            charset = encoding;
            if (aliasT.contains(charset.toLowerCase())) {
                codePage = 0x3a4;
            } else if (aliasV.contains(charset.toLowerCase())) {
                codePage = 0xfde9;
            } else {
                codePage = 0;
            }
        }
    }

    @Override
    public final int queryState() {
        // Keeps bits 0x80, 0x20 and 0x10, the bits printerCheck can set in its 0x8 branch.
        return cpStateQuad & 0xB0;
    }

    @Override
    public final int getStatusByte() {
        // Returns the whole low byte of the last printerCheck result, including base and the 0x1
        // and 0x4 bits.
        return cpStateQuad & 0xFF;
    }

    @Override
    public final int setUnitFeed(int lines) throws PrinterException {
        final String feedCmd = new StringBuilder("\u001b|")
                .append(String.format("%duF", lines))
                .toString();

        if (lines < 0) {
            return 1101;
        }

        printText(feedCmd);
        return 0;
    }

    @Override
    public final void sendRaw(byte[] data) throws PrinterException {
        if (data == null) {
            throw new PrinterException(1101);
        }
        try {
            sendData(data);
        } catch (PortException e) {
            switch (e.code) {
                case 1009:
                    throw new PrinterException(108);
                case 1010:
                    throw new PrinterException(112);
                default:
                    throw new PrinterException(111);
            }
        }
    }
}
