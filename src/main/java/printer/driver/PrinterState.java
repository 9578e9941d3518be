/*
 * Holds per-printer settings: timing factors that applySpeedProfile sets by print speed and
 * calculateDelay multiplies, a registry of bitmaps by id, two string buffers, and a fixed default
 * width of 2032. scaleToResolution uses that default width as the first resolution column.
 */
package printer.driver;

import printer.driver.PrinterDriver;

import java.util.Properties;

public final class PrinterState {
    public final int width;
    public int mode = 0;
    public int errorCode = 0;
    public int xScale = 1;
    public int yScale = 1;
    public int stepSize = 0;
    public int pitch = 0;
    public int shortTimeout = 0;
    public int longTimeout = 0;
    public int mediumTimeout = 0;
    public int burstCount = 0;
    public int shortDelay = 0;
    public int longDelay = 0;
    public final int defaultWidth;

    public PrinterDriver transport = null;
    public int scale = 1;
    public int maxBitmapId = 0;
    public int commandLimit = 900;

    public final Properties bitmaps = new Properties();

    public final StringBuffer responseBuffer = new StringBuffer();

    public final StringBuffer commandBuffer = new StringBuffer();


    public PrinterState(PrinterDriver aTransport){
        transport = aTransport;
        maxBitmapId = 0;
        commandLimit = 900;
        stepSize = 10;
        pitch = 15;
        shortTimeout = 500;
        longTimeout = 600;
        mediumTimeout = 100;
        burstCount = 2;
        shortDelay = 300;
        longDelay = 700;
        defaultWidth = width = 2032;

    }

    /**
     * Resolutions 1 to 4 select a column; equal resolutions, or either one at 5 or above, return
     * the value as is. With defaultWidth 2032, going from 1 to 3 with value 8 gives 8 * 4064 /
     * 10000 = 3, then (3 >> 1) + 1 = 2, which is 1.6256 rounded.
     */
    public static int scaleToResolution(int aNewXRes, int aOldXRes, int aValue, int defaultWidth)
    {
        int columns[] = {	defaultWidth,
        					14400,
                            10000,
                            25400
        				};
        
        int newXRes = aNewXRes - 1;
        int oldXRes = aOldXRes - 1;
        int value = 0;

        if (newXRes == oldXRes || (newXRes >= 4) || (oldXRes >= 4))
            return aValue;

        // The doubled numerator keeps one extra bit, so the halving below can round up instead of
        // truncating.
        value = (aValue * (columns[oldXRes] << 1)) / columns[newXRes];
        // halve, rounding up
        value = (value >> 1) + (value & 1);


        return value;
    }

    /**
     * The speed bands are up to 100, up to 200, up to 250, up to 300, and above 300; each call
     * overwrites the constructor's defaults.
     */
    public final void applySpeedProfile(int speed) {
        if (speed <= 100) {
            stepSize = 5;
            pitch = 60;
            shortTimeout = 1200;
            longTimeout = 1350;
            mediumTimeout = 200;
            burstCount = 6;
            shortDelay = 600;
            longDelay = 1350;
        } else if (speed <= 200) {
            stepSize = 2;
            pitch = 25;
            shortTimeout = 950;
            longTimeout = 1025;
            mediumTimeout = 150;
            burstCount = 3;
            shortDelay = 400;
            longDelay = 800;
        } else {
            stepSize = 1;
            pitch = 15;
            if (speed <= 250) {
                shortTimeout = 600;
                longTimeout = 850;
                mediumTimeout = 100;
                burstCount = 2;
                shortDelay = 300;
                longDelay = 700;
            } else if (speed <= 300) {
                shortTimeout = 725;
                longTimeout = 775;
                mediumTimeout = 100;
                burstCount = 2;
                shortDelay = 300;
                longDelay = 700;
            } else {
                shortTimeout = 550;
                longTimeout = 600;
                mediumTimeout = 100;
                burstCount = 2;
                shortDelay = 300;
                longDelay = 700;
            }
        }
    }

    public final void registerBitmap(int aId, CommandHandler bitmap) {
        // Keys are boxed Integers; re-registering an id replaces its bitmap.
        if (this.bitmaps.containsKey(new Integer(aId))) {
            this.bitmaps.remove(new Integer(aId));
        }
        this.bitmaps.put(new Integer(aId), bitmap);

        // Ids of 900 or more are stored but never raise maxBitmapId.
        if (this.maxBitmapId < aId && aId < 900) {
            this.maxBitmapId = aId;
        }
    }

    /**
     * Products are computed in int and widened to long only on return, so they wrap past
     * Integer.MAX_VALUE before widening. Kind 1 divides first, so duration 25 with stepSize 5
     * gives (25 / 10) * 5 = 10. Kind 6 with duration 1000 and burstCount 2 gives 2000 / 512 = 3.
     * Unknown kinds give 0.
     */
    public final long calculateDelay(int kind, int duration){
        switch (kind){
            case 1:    return (duration / 10) * stepSize;
            case 2:    return duration * pitch;
            case 3:    return duration * shortTimeout;
            case 4:    return duration * longTimeout;
            case 5:    return duration * mediumTimeout;
            case 6:    return (duration * burstCount) / 0x200;
            case 7:    return duration * shortDelay;
            case 8:    return duration * 180;
            case 9:    return duration << 1;
            case 10:   return duration * longDelay;
            case 11:   return duration * 250;
            default: return 0;
        }
    }
}
