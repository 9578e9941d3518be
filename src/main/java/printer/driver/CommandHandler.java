package printer.driver;

import graphics.RasterImage;

/**
 * A loaded image ready to print: the encoded bits and their geometry.
 */
public final class CommandHandler {
    public boolean useRasterImage;
    /**
     * When this is set, ReceiptRenderer.encodeImage prints from it; otherwise it uses rasterImage.
     */
    public BmpEncoder encoder;
    public RasterImage rasterImage;
    public int rows;
    public int stride;
    public int height;
    public int width;
    public int alignment;
}
