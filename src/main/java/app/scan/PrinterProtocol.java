package app.scan;

/**
 * One printer found by a search: a LAN search fills the primary address and name, a Bluetooth
 * search the secondary pair.
 */
public final class PrinterProtocol {
	/**
	 * All four fields start as empty strings; a search fills only one pair and the other stays
	 * empty.
	 */
	public String primaryAddress = "";
	public String primaryName = "";
	public String secondaryName = "";
	public String secondaryAddress = "";

	/**
	 * @param kind tag the SDK passes with each entry (6); it does not change the entry
	 */
	public PrinterProtocol(int kind) {
	}
}
