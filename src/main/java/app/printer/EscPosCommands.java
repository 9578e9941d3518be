/*
 * Builds the byte sequences a printer accepts for cutting, feeding, fonts, underline, alignment,
 * margins and images, each returned as a fresh array for the caller to send. Every builder
 * switches on printerModel. Model 4 has its own branch, and any other value shares the default
 * one. In most builders both branches yield the same bytes. Out-of-range arguments raise
 * PrinterException, mostly with code 7001 through the two range checkers. Unrelated helpers sit
 * alongside: reflective access to two hidden View members cached in static fields, a straight-line
 * Path, index checks and a ViewModelProvider factory.
 */
package app.printer;

import android.graphics.Path;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import errors.PrinterException;

import printer.driver.PrinterDriver;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class EscPosCommands implements PrinterDriver {
    /**
     * Resolved once through reflection by setViewFrame and shared by every instance. It stays null
     * when View declares no setFrame(int, int, int, int), and setFrameResolved then stops further
     * lookups.
     */
    public static Method setFrameMethod;
    public static boolean setFrameResolved;
    /**
     * Same caching scheme as setFrameMethod, for View's mViewFlags field used by setViewFlags.
     */
    public static Field viewFlagsField;
    public static boolean viewFlagsResolved;
    /**
     * Chooses the branch in each command builder: 4 selects the separate case, and any other value
     * falls to the shared default branch, including 2 from the no-argument constructor.
     */
    public final int printerModel;

    public EscPosCommands() {
        this.printerModel = 2;
    }

    public EscPosCommands(int printerModel) {
        this.printerModel = printerModel;
    }

    /**
     * The command that prints NV image number. With storageMode 1 the result is four bytes holding
     * number in the third byte; the last byte stays zero. Any other storageMode gives an 11-byte
     * sequence in which number appears as two ASCII digits, so 5 becomes "05". Unset positions stay
     * zero because new arrays are zero-filled.
     */
    public final byte[] nvImagePrintCommand(int number, int storageMode) {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                byte[] row;
                // storageMode 1 uses the short form starting 0x1C 0x70. Every other value,
                // including 0, takes the longer form starting 0x1D 0x28 0x4C, with row[4] left at
                // zero.
                if (storageMode == 1) {
                    row = new byte[4];
                    row[0] = 28;
                    row[1] = 112;
                    row[2] = (byte) number;
                } else {
                    byte[] keyCode = null;
                    try {
                        // The "%02d" format pads to at least two digits, so both keyCode[0] and
                        // keyCode[1] exist.
                        byte[] bytes = String.format("%02d", number).getBytes("US-ASCII");
                        keyCode = bytes;

                    } catch (UnsupportedEncodingException e) {
                    }
                    row = new byte[11];
                    row[0] = 29;
                    row[1] = 40;
                    row[2] = 76;
                    row[3] = 6;
                    row[5] = 48;
                    row[6] = 69;
                    row[7] = keyCode[0];
                    row[8] = keyCode[1];
                    row[9] = 1;
                    row[10] = 1;
                }
                return row;
            // Builds the same bytes as the default branch.
            case 4:
                byte[] row1;

                if (storageMode == 1) {
                    row1 = new byte[4];
                    row1[0] = 28;
                    row1[1] = 112;
                    row1[2] = (byte) number;
                } else {
                    byte[] keyCode = null;
                    try {
                        byte[] bytes = String.format("%02d", number).getBytes("US-ASCII");
                        keyCode = bytes;

                    } catch (UnsupportedEncodingException e) {
                    }
                    row1 = new byte[11];
                    row1[0] = 29;
                    row1[1] = 40;
                    row1[2] = 76;
                    row1[3] = 6;
                    row1[5] = 48;
                    row1[6] = 69;
                    row1[7] = keyCode[0];
                    row1[8] = keyCode[1];
                    row1[9] = 1;
                    row1[10] = 1;
                }
                return row1;
        }
    }

    /**
     * Returns a new Path holding a single open segment from (x1, y1) to (x2, y2). Each call
     * allocates its own Path.
     */
    public static Path createLinePath(float x1, float y1, float x2, float y2) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        return path;
    }
    /**
     * Appends alignment as decimal text after the bytes 27 and 97, so 1 yields 27, 97 and the
     * character '1'. getBytes() uses the platform default charset; under UTF-8, Android's default,
     * these values stay one byte each.
     */
    public static byte[] justifyCommand(int alignment) {
        return new String(new StringBuilder(new String(new byte[]{(byte) 27, (byte) 97})).append(alignment).toString()).getBytes();
    }
    /**
     * Produces the same bytes as justifyCommand. Default-model alignment branches call this one,
     * while model 4 calls justifyCommand.
     */
    public static byte[] justifyCommandLegacy(int alignment) {
        return new String(new StringBuilder(new String(new byte[]{(byte) 27, (byte) 97})).append(alignment).toString()).getBytes();
    }
    /**
     * Passes for 0 through maxValue inclusive and otherwise throws code 7001 with a message naming
     * the value and its range. For example, name "Line feed value" with maxValue 255 rejects both
     * 256 and -1.
     */
    public static void requireInRange(int number, String name, int maxValue) throws PrinterException {
        if (number < 0 || number > maxValue) {
            throw new PrinterException(7001, new StringBuilder(name).append(" value specified is incorrect\nValid values 0<=n<=").append(maxValue).toString(),0);
        }
    }

    /**
     * Same check as requireInRange. Default-model branches call this one and model 4 branches call
     * requireInRange.
     */
    public static void validateRange(int number, String name, int maxValue) throws PrinterException {
        if (number < 0 || number > maxValue) {
            throw new PrinterException(7001, new StringBuilder(name).append(" value specified is incorrect\nValid values 0<=n<=").append(maxValue).toString(), 0);
        }
    }

    /**
     * Index must lie in 0 to size-1, so with size 3 indexes 0 to 2 pass and 3 throws.
     */
    public static void checkElementIndex(int index, int size) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
        }
    }

    /**
     * Unlike checkElementIndex, index may equal size: with size 3, index 3 passes and 4 throws.
     */
    public static void checkPositionIndex(int index, int size) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
        }
    }

    /**
     * Creates a new ViewModelProvider on every call; the ViewModels it hands out still live in
     * owner's store.
     */
    public static ViewModelProvider scopeFor(ViewModelStoreOwner owner) {
        return new ViewModelProvider(owner);
    }

    /**
     * Looks up View.setFrame once and then invokes it with the four edges. If the lookup failed,
     * the call does nothing. An access failure is ignored, and an exception thrown inside setFrame
     * is rethrown as a RuntimeException wrapping its cause.
     */
    public void setViewFrame(View view, int left, int top, int right, int bottom) {
        if (!setFrameResolved) {
            try {
                // getDeclaredMethod finds only methods declared on View itself, not inherited
                // ones. setAccessible(true) lets a non-public setFrame be invoked.
                Method setFrame = View.class.getDeclaredMethod("setFrame", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE});
                setFrameMethod = setFrame;
                setFrame.setAccessible(true);
            } catch (NoSuchMethodException e) {
            }
            // Set even when the lookup fails, so a missing method is not searched for again on
            // later calls.
            setFrameResolved = true;
        }
        Method method = setFrameMethod;
        if (method != null) {
            try {
                method.invoke(view, new Object[]{Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(right), Integer.valueOf(bottom)});
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    /**
     * Uses the same one-time reflective lookup as setViewFrame, for mViewFlags. When the field is
     * absent or access is refused, the view is left unchanged.
     */
    public void setViewFlags(View view, int viewFlags) {
        if (!viewFlagsResolved) {
            try {
                Field declaredField = View.class.getDeclaredField("mViewFlags");
                viewFlagsField = declaredField;
                declaredField.setAccessible(true);
            } catch (NoSuchFieldException e) {
            }
            viewFlagsResolved = true;
        }
        Field field = viewFlagsField;
        if (field != null) {
            try {
                // Clears bits 0x4 and 0x8 of the old value and ORs in viewFlags unmasked, so any
                // bits of viewFlags outside 0xC are added as well. For example, old 0x0D with
                // viewFlags 0x4 gives 0x01 | 0x4 = 0x05.
                int oldFlags = field.getInt(view);
                // replaces only the visibility bits (0xC) of the current flags
                viewFlagsField.setInt(view, viewFlags | (oldFlags & ~0xC));
            } catch (IllegalAccessException e) {
            }
        }
    }

    /**
     * Maps cutPercent to one ASCII digit after 0x1D 0x56. 0 and 100 give '0', 1 through 99 give
     * '1', and anything else, such as 101 or -5, throws code 7001. For example, 50 yields 0x1D,
     * 0x56, '1'.
     */
    public final byte[] partialCutCommand(int cutPercent) throws PrinterException {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                String command = new String(new byte[]{0x1D, 0x56});
                // Zero is treated as 100 before the range test, so it takes the '0' path.
                if (cutPercent == 0) {
                    cutPercent = 100;
                }
                if (cutPercent <= 0 || cutPercent >= 100) {
                    if (cutPercent == 100) {
                        command = command.concat("0");
                    } else {
                        throw new PrinterException(7001, "Cut value specified is incorrect\nValid values 1% to 100%", 0);
                    }
                } else {
                    command = command.concat("1");
                }
                return command.getBytes();
            // Same mapping as the default branch.
            case 4:
                String command_4 = new String(new byte[]{0x1D, 0x56});
                if (cutPercent == 0) {
                    cutPercent = 100;
                }
                if (cutPercent <= 0 || cutPercent >= 100) {
                    if (cutPercent == 100) {
                        command_4 = command_4.concat("0");
                    } else {
                        throw new PrinterException(7001, "Cut value specified is incorrect\nValid values 1% to 100%",0);
                    }
                } else {
                    command_4 = command_4.concat("1");
                }
                return command_4.getBytes();
        }
    }

    /**
     * Returns four bytes 0x1D 0x56 m 0. m is the raw byte 65 for distance 0 or 100 and 66 for 1
     * through 99; other values throw code 7001. For example, 40 yields 0x1D, 0x56, 66, 0.
     */
    public final byte[] cutModeCommand(int distance) throws PrinterException {
        byte b = 65;
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                if (distance == 0 || distance == 100) {
                    return new byte[]{0x1D, 0x56, b, 0};
                }
                if (distance <= 0 || distance >= 100) {
                    throw new PrinterException(7001, "Cut value specified is incorrect\nValid values 1% to 100%", 0);
                }
                b = 66;
                return new byte[]{0x1D, 0x56, b, 0};
            case 4:
                if (distance == 0 || distance == 100) {
                    return new byte[]{0x1D, 0x56, b, 0};
                }
                if (distance <= 0 || distance >= 100) {
                    throw new PrinterException(7001, "Cut value specified is incorrect\nValid values 1% to 100%",0);
                }
                b = 66;
                return new byte[]{0x1D, 0x56, b, 0};
        }
    }

    /**
     * Accepts 0 through 255 so the count fits the single byte after 0x1B 0x64. 256 throws code
     * 7001 instead of wrapping to 0.
     */
    public final byte[] feedLinesCommand(int lineFeed) throws PrinterException {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                validateRange(lineFeed, "Line feed value", 255);
                return new byte[]{0x1B, 0x64, (byte) lineFeed};
            case 4:
                requireInRange(lineFeed, "Line feed value", 255);
                return new byte[]{0x1B, 0x64, (byte) lineFeed};
        }
    }

    /**
     * No range check here: the cast keeps only the low 8 bits, so 300 becomes 44 and -1 becomes
     * 0xFF.
     */
    public final byte[] feedDotsCommand(int dotLines) {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return new byte[]{0x1B, 0x4A, (byte) dotLines};
            case 4:
                return new byte[]{0x1B, 0x4A, (byte) dotLines};
        }
    }

    /**
     * Validates fontType modulo 48, so 0 to 2, 48 to 50 and also 96 to 98 pass, while -1 fails.
     * The raw fontType, not the remainder, is written after 0x1B 0x4D.
     */
    public final byte[] fontFaceCommand(int fontType) throws PrinterException {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                validateRange(fontType % 48, "Font type face values", 2);
                return new byte[]{0x1B, 0x4D, (byte) fontType};
            case 4:
                requireInRange(fontType % 48, "Font type face values", 2);
                // Model 4 follows the 3-byte command with a second 7-byte one. format[7] stays
                // zero, and format[9] is 0 only when fontType is exactly 0, else 2. So 48 gives 2
                // even though its remainder is 0.
                byte[] format = new byte[10];
                format[0] = 27;
                format[1] = 77;
                format[2] = (byte) fontType;
                format[3] = 28;
                format[4] = 40;
                format[5] = 65;
                format[6] = 2;
                format[8] = 48;
                int fontSelect = 2;
                if (fontType == 0) {
                    fontSelect = 0;
                }
                format[9] = (byte) fontSelect;
                return format;
        }
    }

    /**
     * Accepts the same two ranges as fontFaceCommand. The thickness is appended as the ASCII digit
     * '0' to '2' after both prefixes, so 1 and 49 both give '1'.
     */
    public final byte[] underlineCommand(int thickness) throws PrinterException {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                // Writes the same digit after both prefixes, giving six bytes 0x1B 0x2D d 0x1C
                // 0x2D d; thickness 2 yields d = '2'.
                validateRange(thickness % 48, "Underline thickness", 2);
                String str = new StringBuilder(new String(new byte[]{0x1B, 0x2D})).append(thickness % 48).toString();
                String str_3 = new StringBuilder(new String(new byte[]{0x1C, 0x2D})).append(thickness % 48).toString();
                return new StringBuilder(String.valueOf(str)).append(str_3).toString().getBytes();
            case 4:
                requireInRange(thickness % 48, "Underline thickness", 2);
                String str_5 = new StringBuilder(new String(new byte[]{0x1B, 0x2D})).append(thickness % 48).toString();
                String str_6 = new StringBuilder(new String(new byte[]{0x1C, 0x2D})).append(thickness % 48).toString();
                return new StringBuilder(String.valueOf(str_5)).append(str_6).toString().getBytes();
        }
    }

    public final byte[] printModeCommand(int printMode) {
        String validationCommand;
        byte[] underlineCommand = {0x1B, 0x7B};
        byte[] inverseCommand = {0x1B, 0x56};
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                // Only four codes are recognised and any other printMode returns null. 1 gives
                // digits 0 and 0, 257 gives 0 and 1, 258 gives 1 and 1, and 259 gives 1 and 0.
                // Each digit is an ASCII character after 0x1B 0x7B and 0x1B 0x56 respectively, so
                // 258 yields 0x1B 0x7B '1' 0x1B 0x56 '1'.
                switch (printMode) {
                    case 1:
                        validationCommand = new String(new StringBuilder(new String(underlineCommand)).append(0).append(new String(inverseCommand)).append(0).toString());
                        break;
                    case 257:
                        validationCommand = new String(new StringBuilder(new String(underlineCommand)).append(0).append(new String(inverseCommand)).append(1).toString());
                        break;
                    case 258:
                        validationCommand = new String(new StringBuilder(new String(underlineCommand)).append(1).append(new String(inverseCommand)).append(1).toString());
                        break;
                    case 259:
                        validationCommand = new String(new StringBuilder(new String(underlineCommand)).append(1).append(new String(inverseCommand)).append(0).toString());
                        break;
                    default:
                        return null;
                }
            case 4:
                switch (printMode) {
                    case 1:
                        validationCommand = new String(new StringBuilder(new String(underlineCommand)).append(0).append(new String(inverseCommand)).append(0).toString());
                        break;
                    case 257:
                        validationCommand = new String(new StringBuilder(new String(underlineCommand)).append(0).append(new String(inverseCommand)).append(1).toString());
                        break;
                    case 258:
                        validationCommand = new String(new StringBuilder(new String(underlineCommand)).append(1).append(new String(inverseCommand)).append(1).toString());
                        break;
                    case 259:
                        validationCommand = new String(new StringBuilder(new String(underlineCommand)).append(1).append(new String(inverseCommand)).append(0).toString());
                        break;
                    default:
                        return null;
                }
        }
        // Encodes the chosen six-character string with the default charset.
        return validationCommand.getBytes();

    }

    /**
     * pageNumber is cut to its low byte, so 256 produces the same bytes as 0.
     */
    public final byte[] codePageCommand(int pageNumber) {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return new byte[]{0x1C, 0x43, (byte) pageNumber};
            case 4:
                return new byte[]{0x1C, 0x43, (byte) pageNumber};
        }
    }

    /**
     * Sends 0x1B 0x47 with 1; boldOffCommand sends the same pair with 0.
     */
    public final byte[] boldOnCommand() {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return new byte[]{0x1B, 0x47, (byte) 1};
            case 4:
                return new byte[]{0x1B, 0x47, (byte) 1};
        }
    }

    /**
     * Splits leftMargin into a low byte and a high byte, so 300 gives 44 and 1. Negative values
     * are not rejected: -1 gives 0xFF and 0.
     */
    public final byte[] leftMarginCommand(int leftMargin) {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return new byte[]{0x1D, 0x4C, (byte) (leftMargin % 256), (byte) (leftMargin / 256)};
            case 4:
                return new byte[]{0x1D, 0x4C, (byte) (leftMargin % 256), (byte) (leftMargin / 256)};
        }
    }

    public final byte[] boldOffCommand() {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return new byte[]{0x1B, 0x47, 0};
            case 4:
                return new byte[]{0x1B, 0x47, 0};
        }
    }

    /**
     * Only model 4 gets a command; every other model gets null. The bytes are 29, 40, 78, 2, 0,
     * 48, 50 with index 4 left at zero, and qrStoreCommand differs only in its last byte, 49.
     */
    public final byte[] qrPrintCommand() {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return null;
            case 4:
                byte[] qrPrint = new byte[7];
                qrPrint[0] = 29;
                qrPrint[1] = 40;
                qrPrint[2] = 78;
                qrPrint[3] = 2;
                qrPrint[5] = 48;
                qrPrint[6] = 50;
                return qrPrint;
        }
    }

    /**
     * Returns null for every model but 4; the layout matches qrPrintCommand apart from the final
     * 49.
     */
    public final byte[] qrStoreCommand() {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return null;
            case 4:
                byte[] qrStore = new byte[7];
                qrStore[0] = 29;
                qrStore[1] = 40;
                qrStore[2] = 78;
                qrStore[3] = 2;
                qrStore[5] = 48;
                qrStore[6] = 49;
                return qrStore;
        }
    }

    /**
     * Both branches return 0x1D 0x42 1.
     */
    public final byte[] reverseColorCommand() {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return new byte[]{0x1D, 0x42, (byte) 1};
            case 4:
                return new byte[]{0x1D, 0x42, (byte) 1};
        }
    }

    /**
     * Left uses 0, center 1 and right 2. The two branches call different helpers whose output is
     * identical: 0x1B 0x61 followed by the ASCII digit.
     */
    public final byte[] alignLeftCommand() {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return justifyCommandLegacy(0);
            case 4:
                return justifyCommand(0);
        }
    }

    public final byte[] alignRightCommand() {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return justifyCommandLegacy(2);
            case 4:
                return justifyCommand(2);
        }
    }

    public final byte[] alignCenterCommand() {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return justifyCommandLegacy(1);
            case 4:
                return justifyCommand(1);
        }
    }

    /**
     * Ends in the byte 0, not the ASCII digit '0' that printModeCommand writes after the same 0x1B
     * 0x7B prefix.
     */
    public final byte[] upsideDownCommand() {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return new byte[]{0x1B, 0x7B, 0};
            case 4:
                return new byte[]{0x1B, 0x7B, 0};
        }
    }

    /**
     * Delegates to feedDotsCommand(0), giving 0x1B 0x4A 0 for every model.
     */
    public final byte[] resetFeedCommand() {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                return feedDotsCommand(0);
            case 4:
                return feedDotsCommand(0);
        }
    }

    /**
     * Rejects width above 8184 or height above 2303 with code 206, then prepends an 8-byte header
     * to imageBytes. Model 4 has no case of its own here and runs the same code.
     */
    public final byte[] rasterImageCommand(byte[] imageBytes, int width, int height) throws PrinterException {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                if (width > 8184 || height > 2303) {
                    throw new PrinterException(206, "Bitmap size is too big.",null);
                }
                // Row size in bytes, rounded up to a multiple of 4. Width 100 gives (131 / 32) <<
                // 2 = 3 << 2 = 12. Division binds tighter than the shift.
                int widthMultiplier = (width + 31) / 32 << 2;
                int lowWidth = widthMultiplier % 256;
                int highWidth = widthMultiplier / 256;
                // Height is split into low and high bytes too: 300 gives 44 and 1.
                int lowHeight = height % 256;
                int highHeight = height / 256;
                byte[] imageCmd2 = {0x1D, 0x76, 48, 0, (byte) lowWidth, (byte) highWidth, (byte) lowHeight, (byte) highHeight};
                // imageBytes is appended as given; its length is not compared with width or
                // height.
                return commandMerge(imageCmd2, imageBytes);
        }
    }

    /**
     * Returns a new array holding commandA followed by commandB. A null argument throws
     * NullPointerException when its length is read.
     */
    private byte[] commandMerge(byte[] commandA, byte[] commandB) {
        byte[] merged = new byte[commandA.length + commandB.length];
        for (int k = 0; k < commandA.length; k++) {
            merged[k] = commandA[k];
        }
        for (int j = 0; j < commandB.length; j++) {
            merged[commandA.length + j] = commandB[j];
        }
        return merged;
    }


    /**
     * Only the value 2 has an effect: width 2 sets 0x10 and height 2 sets 0x01. So (2, 2) gives
     * 0x1D 0x21 0x11, and any other value, such as 3, leaves its bit clear.
     */
    public final byte[] characterSizeCommand(int width, int height) {
        byte[] command = {0x1D, 0x21, 0};
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                if (width == 2) {
                    command[2] = (byte) (command[2] | 16);
                }
                if (height == 2) {
                    command[2] = (byte) (command[2] | 1);
                }
                // Round-trips through String with the default charset; under UTF-8 the values here
                // stay single bytes.
                return new String(command).getBytes();
            case 4:
                if (width == 2) {
                    command[2] = (byte) (command[2] | 16);
                }
                if (height == 2) {
                    command[2] = (byte) (command[2] | 1);
                }
                return new String(command).getBytes();
        }
    }

    /**
     * Converts a packed 1-bit image into column-format stripes 24 dots tall. Each source row holds
     * widthMultiplier bytes, with the leftmost pixel in bit 7. Each stripe becomes 0x1B 0x2A 33
     * with a column count, three bytes per column, then 0x1B 0x4A 0. Any exception during
     * conversion becomes PrinterException code 106.
     */
    public final byte[] bitImageCommand(byte[] imageBytes, int width, int height) throws PrinterException {
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                int widthMultiplier = (width + 31) / 32 << 2;
                ArrayList<byte[]> arrayListCmd = new ArrayList<>();
                // Each stripe keeps at most 1023 columns; the scanlineIdx check drops columns
                // beyond that.
                int k = width > 1023 ? 1023 : width;
                int allocSize = k * 3;
                int j = 0;
                int offset = 128;
                // each stripe holds 24 dot rows, three bytes per column
                while (j < height) {
                    try {
                        int k2 = j;
                        byte[] scanline = new byte[allocSize];
                        for (int liney = 0; liney < width; liney++) {
                            // offset is the mask for column liney inside its source byte. It
                            // resets to 128 at every eighth column and halves per column, so
                            // column 10 reads mask 32 from byte 10 / 8 = 1.
                            if (liney % 8 == 0) {
                                offset = 128;
                            }
                            int linex = k2;
                            int colCount = 0;
                            // Three output bytes per column cover 24 source rows. Within each byte
                            // the topmost row lands in bit 7.
                            while (colCount < 3) {
                                int bit = 0;
                                for (int byteIdx = 7; byteIdx >= 0; byteIdx--) {
                                    int offset1 = (widthMultiplier)*linex + liney/8;
                                    // Rows at or past height, and offsets past the end of
                                    // imageBytes, contribute 0, which pads the last stripe. Height
                                    // 50 gives stripes at rows 0, 24 and 48, and the last one
                                    // reads rows 50 to 71 as 0.
                                    int bit_d = height<=linex || offset1 >=imageBytes.length?0:((0xff&imageBytes[offset1])&offset)==0?0:1;
                                    bit += bit_d << byteIdx;
                                    linex++;

                                }
                                int scanlineIdx = liney * 3 + colCount;
                                if (scanlineIdx < scanline.length) {
                                    scanline[scanlineIdx] = (byte) bit;
                                }
                                colCount++;
                            }
                            offset /= 2;
                        }
                        arrayListCmd.add(scanline);
                        k2 += 24;
                        j = k2;
                    } catch (Exception e) {
                        throw new PrinterException(106);
                    }
                }

                // Each stripe adds 8 bytes: a 5-byte header and a 3-byte trailer. Width 100 and
                // height 50 give 3 stripes of 300 bytes, so 3 * 308 = 924.
                int length = 0;
                for (int i10 = 0; i10 < arrayListCmd.size(); i10++) {
                    length += arrayListCmd.get(i10).length + 8;
                }
                byte[] imageLines = new byte[length];
                int bytePos2 = 0;
                for (int row = 0; row < arrayListCmd.size(); row++) {
                    byte[] rowData2 = arrayListCmd.get(row);
                    // Column count is length / 3, split into low and high bytes: 300 data bytes
                    // give 100 and 0.
                    byte[] widthParams = {0x1B, 0x2A, (byte) 33, (byte) ((rowData2.length / 3) % 256), (byte) ((rowData2.length / 3) / 256)};
                    byte[] paperAdvance = {0x1B, 0x4A, 0};
                    int p = 0;
                    while (p < widthParams.length) {
                        imageLines[bytePos2] = widthParams[p];
                        p++;
                        bytePos2++;
                    }
                    int p2 = 0;
                    while (p2 < rowData2.length) {
                        imageLines[bytePos2] = rowData2[p2];
                        p2++;
                        bytePos2++;
                    }
                    int p3 = 0;
                    while (p3 < paperAdvance.length) {
                        imageLines[bytePos2] = paperAdvance[p3];
                        p3++;
                        bytePos2++;
                    }
                }
                return imageLines;
            case 4:
                // Same conversion as the default branch, with stripeRow standing in for j and k2.
                int widthMultiplier_5 = (width + 31) / 32 << 2;
                ArrayList<byte[]> arrayListCmd_5 = new ArrayList<>();
                int allocSize_5 = (width > 1023 ? 1023 : width) * 3;
                int stripeRow = 0;
                int masked = 128;
                while (stripeRow < height) {
                    try {
                        byte[] scanline = new byte[allocSize_5];
                        for (int liney = 0; liney < width; liney++) {
                            if (liney % 8 == 0) {
                                masked = 128;
                            }
                            int linex = stripeRow;
                            for (int scanByte = 0; scanByte < 3; scanByte++) {
                                int byteScan = 0;
                                for (int byteIdx = 7; byteIdx >= 0; byteIdx--) {
                                    int offset1 = (widthMultiplier_5)*linex + liney/8;
                                    int bit_d = height<=linex || offset1 >=imageBytes.length?0:((0xff&imageBytes[offset1])&masked)==0?0:1;
                                    byteScan += bit_d << byteIdx;
                                    linex++;
                                }
                                int scanlineIdx = liney * 3 + scanByte;
                                if (scanlineIdx < scanline.length) {
                                    scanline[scanlineIdx] = (byte) byteScan;
                                }
                            }
                            masked /= 2;
                        }
                        arrayListCmd_5.add(scanline);
                        stripeRow += 24;
                    } catch (Exception e) {
                        throw new PrinterException(106);
                    }
                }

                int length_5 = 0;
                for (int i10 = 0; i10 < arrayListCmd_5.size(); i10++) {
                    length_5 += arrayListCmd_5.get(i10).length + 8;
                }
                byte[] imageLines_5 = new byte[length_5];
                int bytePos_5 = 0;
                for (int row = 0; row < arrayListCmd_5.size(); row++) {
                    byte[] rowData2 = arrayListCmd_5.get(row);
                    byte[] widthParams = {0x1B, 0x2A, (byte) 33, (byte) ((rowData2.length / 3) % 256), (byte) ((rowData2.length / 3) / 256)};
                    byte[] paperAdvance = {0x1B, 0x4A, 0};
                    int p = 0;
                    while (p < widthParams.length) {
                        imageLines_5[bytePos_5] = widthParams[p];
                        p++;
                        bytePos_5++;
                    }
                    int p2 = 0;
                    while (p2 < rowData2.length) {
                        imageLines_5[bytePos_5] = rowData2[p2];
                        p2++;
                        bytePos_5++;
                    }
                    int p3 = 0;
                    while (p3 < paperAdvance.length) {
                        imageLines_5[bytePos_5] = paperAdvance[p3];
                        p3++;
                        bytePos_5++;
                    }
                }
                return imageLines_5;
        }
    }
    /**
     * Takes scales 1 to 8 and stores each minus one in a nibble: width in bits 4 to 6, height in
     * bits 0 to 2. Zero is left as is, so 0 and 1 both encode as 0. Scale 9 becomes 8 and throws
     * code 7001, and negatives also fail. For example, width 2 with height 3 gives (1 << 4) | 2 =
     * 0x12.
     */
    public final byte[] characterScaleCommand(int width, int height) throws PrinterException {
        byte orByteLegacy;
        int model = this.printerModel;
        switch (model) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                if (height > 0) {
                    height--;
                }
                if (width > 0) {
                    width--;
                }
                validateRange(width, "Horizontal Scale", 7);
                validateRange(height, "Vertical Scale", 7);
                byte b1_2 = (byte) (width << 4);
                byte b2_2 = (byte) height;
                byte orByteLegacy2 = (byte) (b1_2 | b2_2);
                if (orByteLegacy2 < 0 || orByteLegacy2 > 255) {
                    throw new PrinterException(7001, "Invalid scale value assigned", 0);

                } else {
                    return new String(new byte[]{0x1D, 0x21, orByteLegacy2}).getBytes();
                }

            // Same encoding as the default branch.
            case 4:
                if (height > 0) {
                    height--;
                }
                if (width > 0) {
                    width--;
                }
                requireInRange(width, "Horizontal Scale", 7);
                requireInRange(height, "Vertical Scale", 7);
                byte b1 = (byte) (width << 4);
                byte b2 = (byte) height;
                orByteLegacy = (byte) (b1 | b2);
                if (orByteLegacy < 0 || orByteLegacy > 255) {
                    throw new PrinterException(7001, "Invalid scale value assigned",0);
                }
                return new String(new byte[]{0x1D, 0x21, orByteLegacy}).getBytes();
        }
    }
}
