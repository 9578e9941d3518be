/*
 * Plain mutable holder for a width, a height and a short format code.
 */
package printer.driver;

public final class StatusRecord {
    public int width;
    public int height;
    public short format;
}
