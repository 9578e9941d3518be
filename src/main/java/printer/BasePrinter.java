package printer;

import app.diagnostics.FileLogger;

import errors.PrinterException;

import printer.driver.EscPosPrinter;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Base for printer drivers. The constructor gives defaults to the state inherited from
 * EscPosPrinter.
 */
public abstract class BasePrinter extends EscPosPrinter {
    public int modelCode;
    public String modelName;
    public int errorStation;
    public String checkHealthText;
    public String deviceDescription;
    public int powerNotify;
    public int receiveBufferSize;
    public String fontTypefaceList;
    public String recBitmapRotationList;
    public String recBarCodeRotationList;
    public int outputId;
    public boolean capRecPresent;
    public boolean coverOpen;
    public boolean recNearEnd;
    public String lastCommand;
    public int recLineChars;
    public int characterSet;
    public boolean capTransaction;
    public int rotateSpecial;
    public boolean capRecPapercut;
    public int recLetterQuality;
    public int fontSize;
    public byte[] statusBuffer;
    public boolean autoFlush;
    public int errorFlags;
    public int cutterState;
    public int retryLimit;
    public boolean busy;

    public BasePrinter() {
        printMode = 1;
        lastMode = 1;
        resolution = 1;
        errorStation = 0;
        checkHealthText = null;
        deviceDescription = null;
        outputBuffers = new Vector<>();
        buffering = false;
        started = false;
        powerNotify = 0;
        // 393216 bytes is 384 * 1024.
        receiveBufferSize = 393216;
        rotation = 1;
        lineSpacing = 12;
        fontTypefaceList = null;
        recBitmapRotationList = null;
        recBarCodeRotationList = null;
        fontFamilies = null;
        outputId = 0;
        capRecPresent = true;
        bitmapSupported = true;
        coverOpen = false;
        recNearEnd = false;
        lastCommand = null;
        recLineChars = 0;
        characterSet = 936;
        canPrint = false;
        capTransaction = false;
        rotateSpecial = 0;
        capRecPapercut = false;
        recLetterQuality = 0;
        fontSize = 0;
        pageRotation = 0;
        statusBuffer = null;
        firstOffset = 0;
        leadingFeed = 0;
        areaMode = 0;
        alignment = 0;
        autoFlush = true;
        // maxArea and areaBounds hold these same arrays, so zeroing origin and area further down
        // writes into the fields.
        final int[] origin = new int[2];
        maxArea = origin;
        jobMode = 0;
        final int[] area = new int[4];
        areaBounds = area;
        statusFlags = 0;
        errorFlags = 0;
        cutterState = 0;
        dumpLogger = null;
        pendingPages = new ArrayList<>();
        retryLimit = 3;
        bufferedData = new Vector<>();
        ready = true;
        terminator = "7\"1234\u0000";
        waitBase = 8000L;
        elapsedMillis = 0L;
        fixedWait = 0L;
        busy = false;
        // From here on, several fields set above are assigned again and these later values are the
        // ones in effect. canPrint, capTransaction and capRecPapercut end true. pageRotation,
        // fontSize, alignment and powerNotify end 1. The lists end as "" and "0,1,2".
        dumpLogger = new FileLogger("CSJPOSLib");
        canPrint = true;
        capTransaction = true;
        rotateSpecial = 0;
        capRecPapercut = true;
        pageRotation = 1;
        recLetterQuality = 0;
        fontSize = 1;
        alignment = 1;
        autoFlush = true;
        origin[0] = 0;
        origin[1] = 0;
        jobMode = 0;
        area[0] = 0;
        area[1] = 0;
        area[2] = 0;
        area[3] = 0;
        statusFlags = 0;
        errorFlags = 0;
        cutterState = 0;
        powerNotify = 1;
        fontTypefaceList = "";
        recBitmapRotationList = "";
        recBarCodeRotationList = "";
        fontFamilies = "0,1,2";
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 14; j++) {
                // BUFFERS is static, so constructing any driver clears the 3 x 14 table
                // shared by all instances.
                EscPosPrinter.BUFFERS[i][j] = 0;
            }
        }
        fixedWait = 0L;
        busy = false;
    }

    public abstract byte[] readBuffer(int timeout) throws PrinterException;

    public abstract void prepare();

    public abstract void printWatermark(int mode) throws PrinterException;

    public abstract int close();

    public abstract void initialize() throws PrinterException;

    public abstract int openDrawer(int drawer) throws PrinterException;

    public abstract int writeBytes(byte[] data) throws PrinterException;

    public abstract int printNVBitmap(int number) throws PrinterException;

    public abstract int printStyledText(int alignment, int style, int size, String text) throws PrinterException;

    public abstract int printerCheck();

    public abstract void setCharset(String encoding);

    public abstract int queryState();

    public abstract int getStatusByte();

    public abstract int setUnitFeed(int lines) throws PrinterException;

    public abstract void sendRaw(byte[] data) throws PrinterException;
}
