package port;

/**
 * Failure of the byte channel: 1001 open failed, 1002 open timed out, 1009 the link is lost or a
 * transfer failed, 1010 a write timed out.
 */
public class PortException extends Exception {
	public final int code;

	public PortException(int code) {
		super("port error " + code);
		this.code = code;
	}
}
