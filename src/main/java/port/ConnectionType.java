package port;

/**
 * The 8-byte header that goes before each command when a port wraps its commands. The constant
 * holds eight zero bytes; the callers rely on its length of 8.
 */
public final class ConnectionType {
	public static final byte[] commandHeader = new byte[8];

	private ConnectionType() {
	}
}
