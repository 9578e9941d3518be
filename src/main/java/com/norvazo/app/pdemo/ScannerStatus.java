/*
 * Turns a library return code into a readable message and shows it in an alert dialog together
 * with the interface type and, for non-USB interfaces, the address. The message is looked up in
 * one of three string-array resources, chosen by the code's range.
 */
package com.norvazo.app.pdemo;

import android.content.Context;
import android.content.DialogInterface;

import com.norvazo.app.assist.AlertView;

public class ScannerStatus {

	/**
	 * Retrieve and display result of CSJPOS Library
	 * 
	 * @param context
	 * @param ret
	 * @param interfaceType
	 * @param address
	 * @param listener
	 */
	public static void showCSJPOSLibResultDialog(Context context, int ret, String interfaceType, String address, DialogInterface.OnClickListener listener) {

		String title =  "Error code : "+ ret;
		String message = getLibraryReturnMessage(context, ret) + "\n\n" + interfaceType + " : ";
		/* address or device name */
		if(!interfaceType.equals("USB")) {
			message += "[ " + address + " ]";
		}
		AlertView.show(context, 0, title, message, listener, false);
	}
	
	/**
	 * Return message for CSJPOS Library
	 * 
	 * @param context
	 * @param retCode
	 * @return message
	 */
	public static String getLibraryReturnMessage(Context context, int retCode) {
		String message = "UNKNOWN";
		// Ranges: below 1000 the code itself is the index, 1000 to 1099 subtract 1000, 1100 to
		// 1199 subtract 1100; for example, 1101 reads entry 1 of the 1100 array. An index past the
		// array's end, or a code of 1200 or more, yields UNKNOWN.
		if (retCode < 1000) {
			String[] sa = context.getResources().getStringArray(R.array.library_return_message_csc_0000);
			key: {
				if (retCode < sa.length) {
					message = sa[retCode];
					break key;
				}
				message = "UNKNOWN";
			}
		} else if (retCode < 1100) {
			String[] sa = context.getResources().getStringArray(R.array.library_return_message_csc_1000);
			int ret = retCode - 1000;
			key: {
				if (ret < sa.length) {
					message = sa[ret];
					break key;
				}
				message = "UNKNOWN";
			}
		} else if (retCode < 1200) {
			String[] sa = context.getResources().getStringArray(R.array.library_return_message_csc_1100);
			int r = retCode - 1100;
			key: {
				if (r < sa.length) {
					message = sa[r];
					break key;
				}
				message = "UNKNOWN";
			}
		}
		return message;
	}
}
