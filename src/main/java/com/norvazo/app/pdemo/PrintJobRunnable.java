/*
 * Prints the activity's current bitmap in two phases chosen by mode. Mode 0 runs on a worker
 * thread: it gets or creates the shared UserSession printer, connects and checks status, prints
 * printCount copies of either the preview or the full bitmap, frees both bitmaps, optionally
 * disconnects, and posts mode 1 to the main looper. Any non-zero mode dismisses the progress
 * dialog and reports a failed connection or a failed print. The phases share state only through
 * PrintWebActivity fields such as printer, statusCode and lastResult.
 */
package com.norvazo.app.pdemo;

import android.os.Handler;
import android.os.Looper;

import com.norvazo.app.assist.UserSession;

import java.util.Objects;

import citizen.printer.CitizenPrinter;

public final class PrintJobRunnable implements Runnable {

    /**
     * A value of 0 runs the print job; any other value runs the result step.
     */
    public final int mode;

    public final PrintWebActivity activity;

    public PrintJobRunnable(PrintWebActivity activity, int mode) {
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        PrintWebActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Created with the main looper so the result step runs on the UI thread even
                // though this code runs on the worker thread.
                Handler handler = new Handler(Looper.getMainLooper());

                // get or create the shared printer
                UserSession session = UserSession.getInstance();
                activity.printer = session.getESCPOSPrinter();
                if (activity.printer ==  null) {
                    activity.printer = new CitizenPrinter();
                    activity.printer.setContext(activity.activity);
                    session.setESCPOSPrinter(activity.printer);
                    Objects.toString(activity.printer);
                }

                // connect
                int result = activity.connect(activity.interfaceType, activity.portAddress);
                // Only 1001 leads to a status query; other connect results are stored as the
                // status directly.
                if (1001 == result) {
                    int bitmask = activity.printer.printerCheck();
                    if (0 == bitmask) {
                        bitmask = activity.printer.queryState();
                        if (0 == bitmask) {
                            result = 0;
                        } else {
                            // Only the first matching bit sets the result, so 0x30 gives 1201; a
                            // non-zero mask with none of the three bits leaves 1001, and printing
                            // still goes ahead.
                            if ((bitmask & 0x10) > 0)       result = 1201;
                            else if ((bitmask & 0x20) > 0)  result = 1202;
                            else if ((bitmask & 0x80) > 0)  result = 1102;
                        }
                    } else {
                        // On a non-zero printerCheck the connection is dropped and reopened; the
                        // reconnect's return becomes the status without being checked again.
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
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // do nothing
                }

                activity.statusCode = result;

                if (0 == activity.statusCode || 1001 == activity.statusCode) {

                    for (int i = 1; i <= activity.printCount; ++i) {

                        // Every copy prints the same bitmap; both are recycled once after the loop.
                        if(activity.fitToPaperWidth) {
                            // With fitToPaperWidth set, previewBitmap is sent; otherwise
                            // printBitmap is. The activity's printBitmap method returns this
                            // copy's result.
                            result = activity.printBitmap(activity.previewBitmap);
                        }
                        else {
                            result = activity.printBitmap(activity.printBitmap);
                        }

                        activity.lastResult = result;
                        // A failure stops further copies; with printCount 0 nothing prints and
                        // lastResult keeps its previous value.
                        if (0 != result) {
                            break;
                        }
                    }
                    // Both bitmaps are recycled and nulled after any run that reached printing,
                    // even a failed one, so they must be built again before another print starts.
                    if (activity.previewBitmap != null) {
                        activity.previewBitmap.recycle();
                        activity.previewBitmap = null;
                    }
                    if (activity.printBitmap != null) {
                        activity.printBitmap.recycle();
                        activity.printBitmap = null;
                    }
                    // Output still queued in the printer is cleared only after a failed print.
                    if (0 != activity.lastResult) {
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

                handler.post(new PrintJobRunnable(activity, 1));
                break;
            default:
                activity.progressDialog.dismiss();
                // A connection failure is reported first; otherwise any non-zero lastResult,
                // including 1105, gets the dialog, unlike the image and file jobs, which skip
                // 1105.
                if (0 != activity.statusCode && 1001 != activity.statusCode) {
                    PrinterStatus.showCSJPOSLibResultDialog(activity.activity, activity.statusCode, activity.interfaceType, activity.portAddress);
                }else if (0 != activity.lastResult) {
                    PrinterStatus.showCSJPOSLibResultDialog(activity.activity, activity.lastResult, activity.interfaceType, activity.portAddress);
                }

                break;
        }
    }
}
