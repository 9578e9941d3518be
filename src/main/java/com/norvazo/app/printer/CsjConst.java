package com.norvazo.app.printer;

/**
 * Constants of the printer library as the app reads them.
 */
public final class CsjConst {

	/**
	 * A library return code as an enum: 0 success, 1101 illegal parameter; valueOf(int) gives
	 * ERR_UNKNOWN for any other code.
	 */
	public enum CsjResultCode {
		SUCCESS(0), ERR_ILLEGAL(1101), ERR_UNKNOWN(-1);

		public final int code;

		CsjResultCode(int code) {
			this.code = code;
		}

		public static CsjResultCode valueOf(int code) {
			for (CsjResultCode value : values()) {
				if (value.code == code) {
					return value;
				}
			}
			return ERR_UNKNOWN;
		}
	}
}
