package support;

/**
 * Holds the object that a callback works on, in value; ui.font.FontRequestCallback keeps its
 * text.TextLayoutHelper here. Not the SDK's printer.common.BinaryWriter.
 */
public class BinaryWriter {
	/**
	 * Null until a holder stores an object in it.
	 */
	public Object value;
}
