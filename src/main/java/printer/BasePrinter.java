package printer;

import app.diagnostics.TagLogger;

import errors.PrinterException;

import printer.driver.EscPosPrinter;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Base for printer drivers. The constructor gives defaults to the state inherited from
 * EscPosPrinter.
 */
public abstract class BasePrinter extends EscPosPrinter {
    public BasePrinter() {
        state = 1;
        powerState = 1;
        mapMode = 1;
        errorStation = 0;
        checkHealthText = null;
        this.deviceDescription = null;
        outputQueue = new Vector<>();
        asyncMode = false;
        flagWhenIdle = false;
        powerNotify = 0;
        // 393216 bytes is 384 * 1024.
        receiveBufferSize = 393216;
        printDirection = 1;
        lineSpacing = 12;
        fontTypefaceList = null;
        recBitmapRotationList = null;
        recBarCodeRotationList = null;
        characterSetList = null;
        outputId = 0;
        capRecPresent = true;
        capRecBitmap = true;
        coverOpen = false;
        recNearEnd = false;
        lastCommand = null;
        recLineChars = 0;
        characterSet = 936;
        capRecBarCode = false;
        capTransaction = false;
        rotateSpecial = 0;
        capRecPapercut = false;
        recLetterQuality = 0;
        fontSize = 0;
        printQuality = 0;
        statusBuffer = null;
        horizontalPosition = 0;
        verticalPosition = 0;
        pageModeStation = 0;
        pageModeDirection = 0;
        autoFlush = true;
        // pageOrigin and pageArea hold these same arrays, so zeroing origin and area further down
        // writes into the fields.
        final int[] origin = new int[2];
        pageOrigin = origin;
        pageMode = 0;
        final int[] area = new int[4];
        pageArea = area;
        statusFlags = 0;
        errorFlags = 0;
        cutterState = 0;
        tagLogger = null;
        eventQueue = new ArrayList<>();
        retryLimit = 3;
        printQueue = new Vector<>();
        deviceEnabled = true;
        firmwareVersion = "";
        responseTimeout = 8000L;
        lastSendTime = 0L;
        lastReceiveTime = 0L;
        busy = false;
        // From here on, several fields set above are assigned again and these later values are the
        // ones in effect. capRecBarCode, capTransaction and capRecPapercut end true. printQuality,
        // fontSize, pageModeDirection and powerNotify end 1. The lists end as "" and "0,1,2".
        tagLogger = new TagLogger("CSJPOSLib");
        capRecBarCode = true;
        capTransaction = true;
        rotateSpecial = 0;
        capRecPapercut = true;
        printQuality = 1;
        recLetterQuality = 0;
        fontSize = 1;
        pageModeDirection = 1;
        autoFlush = true;
        origin[0] = 0;
        origin[1] = 0;
        pageMode = 0;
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
        characterSetList = "0,1,2";
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 14; j++) {
                // stationSettings is static, so constructing any driver clears the 3 x 14 table
                // shared by all instances.
                EscPosPrinter.stationSettings[i][j] = 0;
            }
        }
        lastReceiveTime = 0L;
        busy = false;
    }

    public abstract byte[] readBuffer(int p0) throws PrinterException;

    public abstract void prepare();

    public abstract void setTimeout(int p0) throws PrinterException;

    public abstract int getStatus();

    public abstract void initialize() throws PrinterException;

    public abstract int queryStatus(int p0) throws PrinterException;

    public abstract int writeBytes(byte[] p0) throws PrinterException;

    public abstract int getParameter(int p0) throws PrinterException;

    public abstract int setBarcode(int p0, int p1, int p2, String p3) throws PrinterException;

    public abstract int getPaperState();

    public abstract void setCharset(String p0);

    public abstract int getLastError();

    public abstract int getPrinterModel();

    public abstract int queryRegister(int p0) throws PrinterException;

    public abstract void sendRaw(byte[] p0) throws PrinterException;
}
