package port;

/**
 * The 8-byte header that goes before each command when a port wraps its commands. The bytes of the
 * constant are lost in decompiling; the callers rely on its length of 8.
 */
public final class ConnectionType {
	public static final byte[] commandHeader = new byte[8];

	private ConnectionType() {
	}
}
