/*
 * Runs an image print job for RegistImageMenuActivity in two phases chosen by mode. Mode 0 runs on
 * a worker thread: it gets or creates the printer shared through UserSession, connects, checks
 * status, prints or handles the stored image for printCount copies, optionally disconnects, and
 * then posts mode 1 to the main thread. Any other mode runs there, dismisses the progress dialog
 * and shows a result dialog. The phases communicate only through the activity's printer,
 * statusCode and lastResult fields, so mode 1 must run after mode 0 has written them.
 */
package com.norvazo.app.pdemo;

import android.os.Handler;
import android.os.Looper;

import com.norvazo.app.assist.UserSession;

import java.util.Locale;
import java.util.Objects;

import citizen.printer.CitizenPrinter;

public final class ImagePrintRunnable implements Runnable {
    public final int mode;
    public final RegistImageMenuActivity activity;

    public ImagePrintRunnable(RegistImageMenuActivity activity, int mode) {
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        RegistImageMenuActivity activity = this.activity;
        switch (mode) {
            case 0:
                // The handler is bound to the main looper, not to the worker's, so the posted mode
                // 1 step can touch the dialogs.
                Handler handler = new Handler(Looper.getMainLooper());

                // get or create the shared printer
                UserSession session = UserSession.getInstance();
                // Reusing the session printer lets jobs share one connection; a newly made printer
                // is stored back so later jobs find it.
                activity.printer = session.getESCPOSPrinter();
                if (activity.printer ==  null) {
                    activity.printer = new CitizenPrinter();
                    activity.printer.setContext(activity.activity);
                    session.setESCPOSPrinter(activity.printer);
                    Objects.toString(activity.printer);
                }

                // Connect now
                int result = activity.connect(activity.interfaceType, activity.portAddress);
                // Only a connect result of 1001 gets a status check; any other value goes straight
                // into statusCode.
                if (1001 == result) {
                    int bitmask = activity.printer.printerCheck();
                    if (0 == bitmask) {
                        bitmask = activity.printer.queryState();
                        if (0 == bitmask) {
                            result = 0;
                        } else {
                            // The bits are tested in this order and only the first match counts,
                            // so a mask of 0x30 gives 1201. A non-zero mask with none of these
                            // bits, such as 0x40, leaves result at 1001, which still lets printing
                            // go ahead.
                            if ((bitmask & 0x10) > 0)       result = 1201;
                            else if ((bitmask & 0x20) > 0)  result = 1202;
                            else if ((bitmask & 0x80) > 0)  result = 1102;
                        }
                    } else {
                        // A non-zero printerCheck drops the connection and connects again; the new
                        // connect result is used as is, without a second check.
                        if (null == activity.printer) {
                            activity.printer = UserSession.getInstance().getESCPOSPrinter();
                        }
                        if (null != activity.printer) {
                            activity.printer.disconnectPrinter();
                        }
                        result = activity.connect(activity.interfaceType, activity.portAddress);
                    }
                }

                try {
                    // An interrupt during the pause is swallowed and the job carries on.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // do nothing
                }
                activity.statusCode = result;

                // Printing runs only for status 0 or 1001; any other status skips to the
                // disconnect step and is reported by mode 1.
                if (0 == activity.statusCode || 1001 == activity.statusCode) {

                    for (int counter = 1; counter <= activity.printCount; ++counter) {

                        // Each copy is wrapped between transactionPrint(11) and
                        // transactionPrint(12), and only the return of the second call is checked.
                        activity.printer.transactionPrint(11);

                        // A positive imageNumber prints a caption, the stored image, a feed, a
                        // closing line and then a cut or mark feed. An imageNumber of 0 instead
                        // calls setNVBitmap for each number from 1 to 20. A negative number sends
                        // nothing between the two transaction calls.
                        if(activity.imageNumber>0) {

                            activity.printer.setEncoding(activity.characterSet);

                            // The number is zero-padded to two digits, so image 7 prints as 07;
                            // Locale.US keeps the digits ASCII.
                            String strAfter = "Image Number : "+String.format(Locale.US,"%1$02d",activity.imageNumber);
                            activity.printer.printText(0, 0, 0, strAfter);

                            activity.printer.printNVBitmap(activity.imageNumber);

                            activity.printer.setUnitFeed(8);

                            String strEnd = "End of Image";
                            activity.printer.printText(0, 0, 0, strEnd);

                            // Only this exact paper type string selects a cut; every other value
                            // ends with markFeed.
                            if(activity.paperType.equals("Thermal Roll Paper")){
                                activity.printer.cutPaper();
                            } else {
                                activity.printer.markFeed();
                            }
                        }
                        else if(activity.imageNumber==0) {
                            for(int i=1; i<=20; i++)
                                activity.printer.setNVBitmap(i, 0, 0, "");
                        }

                        activity.lastResult = result = activity.printer.transactionPrint(12);
                        // The first failing copy stops the loop, so lastResult holds that failure;
                        // with printCount 0 the loop never runs and lastResult keeps its earlier
                        // value.
                        if (0 != result) {
                            break;
                        }
                    }

                    // Pending output is cleared only after a failed transaction.
                    if (0 != activity.lastResult) {
                        activity.printer.clearOutput();
                    }
                }

                // With keepConnection set, the session printer stays connected for the next job.
                if (!activity.keepConnection) {
                    if (null == activity.printer) {
                        activity.printer = UserSession.getInstance().getESCPOSPrinter();
                    }
                    if (null != activity.printer) {
                        activity.printer.disconnectPrinter();
                    }
                }

                handler.post(new ImagePrintRunnable(activity, 1));
                break;
            default:
                activity.progressDialog.dismiss();

                // When the connection was fine, only a print failure is shown, and 1105 is not
                // reported; a failed connection always shows statusCode.
                if (0 == activity.statusCode || 1001 == activity.statusCode) {
                    if (0 != activity.lastResult && 1105 != activity.lastResult) {
                        PrinterStatus.showCSJPOSLibResultDialog(activity.activity, activity.lastResult, activity.interfaceType, activity.portAddress);
                    }
                }else {
                    PrinterStatus.showCSJPOSLibResultDialog(activity.activity, activity.statusCode, activity.interfaceType, activity.portAddress);
                }

                break;
        }
    }
}
