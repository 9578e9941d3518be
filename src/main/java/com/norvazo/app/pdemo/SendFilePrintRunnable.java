/*
 * Sends a file's raw bytes to the printer in two phases chosen by mode. Mode 0 runs on a worker
 * thread: it gets or creates the shared UserSession printer, connects with connectPrinter, checks
 * status, sends fileContent once per copy, optionally disconnects and posts mode 1 to the main
 * looper. Any other mode dismisses the progress dialog and shows a result dialog for a failed
 * connection or a failed print. The phases communicate only through SendFileActivity fields.
 */
package com.norvazo.app.pdemo;

import android.os.Handler;
import android.os.Looper;

import com.norvazo.app.assist.UserSession;

import java.util.Objects;

import citizen.printer.CitizenPrinter;

public final class SendFilePrintRunnable implements Runnable {
    public final int mode;
    public final SendFileActivity activity;

    public SendFilePrintRunnable(SendFileActivity activity, int mode) {
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        SendFileActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Bound to the main looper so the result step can dismiss the dialog on the UI
                // thread.
                Handler handler = new Handler(Looper.getMainLooper());

                // get or create the shared printer
                UserSession session = UserSession.getInstance();
                // Reusing the session printer shares one connection across jobs; a newly made
                // printer is stored back in the session.
                activity.printer = session.getESCPOSPrinter();
                if (activity.printer ==  null) {
                    activity.printer = new CitizenPrinter();
                    activity.printer.setContext(activity.activity);
                    session.setESCPOSPrinter(activity.printer);
                    Objects.toString(activity.printer);
                }

                // Connect now
                int result = activity.connectPrinter(activity.interfaceType, activity.portAddress);
                // Only 1001 triggers a status check; other results pass straight to connectResult.
                if (1001 == result) {
                    int bitmask = activity.printer.printerCheck();
                    if (0 == bitmask) {
                        bitmask = activity.printer.queryState();
                        if (0 == bitmask) {
                            result = 0;
                        } else {
                            // The first matching bit wins, so a mask of 0x30 yields 1201; a mask
                            // with none of these bits keeps 1001, which the print check below
                            // still accepts.
                            if ((bitmask & 0x10) > 0)       result = 1201;
                            else if ((bitmask & 0x20) > 0)  result = 1202;
                            else if ((bitmask & 0x80) > 0)  result = 1102;
                        }
                    } else {
                        // A non-zero printerCheck forces a disconnect and reconnect, and the
                        // second connect result is taken without another check.
                        if (null == activity.printer) {
                            activity.printer = UserSession.getInstance().getESCPOSPrinter();
                        }
                        if (null != activity.printer) {
                            activity.printer.disconnectPrinter();
                        }
                        result = activity.connectPrinter(activity.interfaceType, activity.portAddress);
                    }
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // do nothing
                }
                // connectResult holds the connect result, printCount the copy count and printResult the
                // last print result.
                activity.connectResult = result;

                // Only status 0 or 1001 sends data; other results go straight to the disconnect
                // step and are shown by mode 1.
                if (0 == activity.connectResult || 1001 == activity.connectResult) {

                    // A copy count of zero or less sends nothing, and printResult keeps its previous
                    // value.
                    for (int counter = 1; counter <= activity.printCount; ++counter) {

                        // Each copy sits between transactionPrint(11) and transactionPrint(12),
                        // and only the second call's return decides success.
                        activity.printer.transactionPrint(11);

                        // The same fileContent array is sent unchanged for every copy.
                        activity.printer.printData(activity.fileContent);
                        int length = activity.fileContent.length;

                        activity.printResult = result = activity.printer.transactionPrint(12);
                        if (0 != result) {
                            break;
                        }
                    }

                    // Queued output is cleared only after a failed transaction.
                    if (0 != activity.printResult) {
                        activity.printer.clearOutput();
                    }
                }

                // With keepConnection set, the shared printer stays connected for the next job.
                if (!activity.keepConnection) {
                    if (null == activity.printer) {
                        activity.printer = UserSession.getInstance().getESCPOSPrinter();
                    }
                    if (null != activity.printer) {
                        activity.printer.disconnectPrinter();
                    }
                }
                handler.post(new SendFilePrintRunnable(activity, 1));
                break;
            default:
                activity.progressDialog.dismiss();

                // A good connection reports only a print failure other than 1105; a bad connection
                // always shows connectResult.
                if (0 == activity.connectResult || 1001 == activity.connectResult) {
                    if (0 != activity.printResult && 1105 != activity.printResult) {
                        PrinterStatus.showCSJPOSLibResultDialog(activity.activity, activity.printResult, activity.interfaceType, activity.portAddress);
                    }
                }else {
                    PrinterStatus.showCSJPOSLibResultDialog(activity.activity, activity.connectResult, activity.interfaceType, activity.portAddress);
                }
                break;
        }
    }
}
