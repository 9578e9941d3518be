package common;

/** Parent of the parts that talk over a port: holds the port and small shared helpers. */
public abstract class BaseConnection {
	/** The port.PrinterPort in use, or null once it is closed. */
	public Object port;

	/** Sleeps millis, ignoring an interrupt. */
	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
		}
	}

	/** Parses a comma-separated list of integers, such as "24,32". */
	public static int[] parseIntList(String list) {
		String[] items = list.split(",");
		int[] values = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			values[i] = Integer.parseInt(items[i].trim());
		}
		return values;
	}
}
