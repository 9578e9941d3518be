package printer.driver;

import graphics.Bitmap2;

/**
 * A loaded image ready to print: the encoded bits and their geometry.
 */
public final class CommandHandler {
    public boolean useBitmap2;
    public BmpEncoder encoder;
    public Bitmap2 bitmap2;
    public int rows;
    public int stride;
    public int height;
    public int width;
    public int alignment;
}
