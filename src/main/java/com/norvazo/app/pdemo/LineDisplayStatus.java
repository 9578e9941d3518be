/*
 * Checks a line display's connection and turns library result codes into text shown in alert
 * dialogs. displayCheck asks the display's port for a status response and reports success or an
 * error code. getLibraryReturnMessage maps a code to a string from one of three resource arrays
 * chosen by the code's range.
 */
package com.norvazo.app.pdemo;

import android.content.Context;

import com.norvazo.app.assist.AlertView;

import app.diagnostics.FileLogger;
import citizen.printer.CustomerDisplay;
import printer.PrinterPort;

public class LineDisplayStatus {

	public static boolean displayCheck(
			final Context context,
			CustomerDisplay lineDisplay
	) {
		boolean result = false;
		StringBuilder msg = new StringBuilder();

		// The loop runs once; each break jumps straight to the dialog step, so the collected
		// message is shown whether the check stopped early or succeeded.
		do {
			if (lineDisplay == null) {
				msg.append("\nLineDisplay() : Instance is not created");
				break;
			}

			FileLogger logger = lineDisplay.logger;
			if (logger.enabled) {
				logger.logCall("displayCheck");
			}
			// 1002 without a connection, 1104 when the status query fails
			PrinterPort connection = lineDisplay.device;
			int resultCode;
			if (connection != null) {
				// Preset to the failure code so that any exception from waitForResponse leaves it as
				// 1104. The 2000L argument is passed to waitForResponse as the wait for the status
				// query.
				resultCode = 1104;
				try {
					connection.waitForResponse(2000L);
					resultCode = 0;
				} catch (Exception e) {
				}
			} else {
				resultCode = 1002;
			}
			if (logger.enabled) {
				logger.logResult("displayCheck", resultCode);
			}
			if (resultCode != 0) {
				msg.append("\ndisplayCheck() Error : " + resultCode);
				break;
			}

			msg.append("\ndisplayCheck() : Success\n");
		} while (false);

		// With a null context the dialog is skipped and only the logging takes place.
		if (context != null) {
			AlertView.show(context, "displayCheck() & status() result", msg.toString());
		}

		return result;
	}

	public static void showCSJPOSLibResultDialog(Context context, int rc, String ifType, String addr) {

		String title = "Error code : " + rc;
		StringBuilder msg = new StringBuilder();
		// Example: rc 1104 with a non-USB type and address A gives the text for 1104, a blank
		// line, then the type followed by " : [ A ]"; for USB the bracketed address is left off.
		msg.append(LineDisplayStatus.getLibraryReturnMessage(context, rc) + "\n\n");
		msg.append(ifType).append(" : ");
		if (!ifType.equals("USB")) {
			msg.append("[ ").append(addr).append(" ]");
		}
		AlertView.show(context, title, msg.toString());
	}

	public static String getLibraryReturnMessage(Context context, int rc) {

		// Codes 0-999 index the 0000 array directly, while 1000-1099 and 1100-1199 index their
		// arrays after subtracting 1000 or 1100; 1200 and up give UNKNOWN. For example, 1104 reads
		// index 4 of the 1100 array, or gives UNKNOWN if that array has four or fewer entries.
		if (rc < 1000) {
			String[] msg = context.getResources().getStringArray(R.array.library_return_message_cdp_0000);
			if (rc < msg.length) {
				return msg[rc];
			} else {
				return "UNKNOWN";
			}
		} else if (rc < 1100) {
			String[] msg = context.getResources().getStringArray(R.array.library_return_message_cdp_1000);
			if ((rc - 1000) < msg.length) {
				return msg[rc - 1000];
			} else {
				return "UNKNOWN";
			}
		} else if (rc < 1200) {
			String[] msg = context.getResources().getStringArray(R.array.library_return_message_cdp_1100);
			if ((rc - 1100) < msg.length) {
				return msg[rc - 1100];
			} else {
				return "UNKNOWN";
			}
		}
		return "UNKNOWN";
	}
}
