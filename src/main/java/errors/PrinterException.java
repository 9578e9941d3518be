package errors;

/**
 * Failure of a printer operation: code is the result group (106 failure, 108 offline, 111, 112
 * timeout, 201 cover open, 203 paper empty, ...), subCode the detail (62000 and up for connects).
 */
public class PrinterException extends Exception {
	public final int code;
	public final int subCode;

	public PrinterException(int code) {
		this(code, null, 0);
	}

	public PrinterException(int code, int subCode) {
		this(code, null, subCode);
	}

	public PrinterException(int code, String message, int subCode) {
		super(message);
		this.code = code;
		this.subCode = subCode;
	}

	public PrinterException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
		this.subCode = 0;
	}
}
