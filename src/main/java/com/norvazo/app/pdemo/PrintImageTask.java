/*
 * Connects to the printer and prints the image screen's bitmap, in two phases chosen by mode. Mode
 * 0 runs on a worker thread: it takes the printer from UserSession or creates and stores one, then
 * opens or rechecks the connection. It prints either the bitmap directly for printCount copies or,
 * when isRegistration is set, the bitmap file through the printer's NV storage, then disconnects
 * unless keepConnection is set and posts a mode 1 task to the main looper. Mode 1 dismisses the
 * progress dialog and reports connectResult or printResult, which mode 0 leaves on the activity
 * for it.
 */
package com.norvazo.app.pdemo;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvazo.app.assist.UserSession;

import citizen.printer.CitizenPrinter;

import java.io.File;
import java.util.Objects;

public final class PrintImageTask implements Runnable {
    /**
     * 0 runs the print work on a worker thread; any other value runs the result step on the main
     * thread.
     */
    public final int mode;
    public final PrintImageActivity activity;
    public PrintImageTask(PrintImageActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public final void run() {
        PrintImageActivity activity = this.activity;
        switch(this.mode) {
            case 0: {
                activity.getClass();
                // Bound to the main looper so the mode 1 task can touch the dialog from the UI
                // thread.
                Handler handler = new Handler(Looper.getMainLooper());
                UserSession session = UserSession.getInstance();
                // The printer lives in the session so later tasks reuse one object; a new one is
                // made and stored only when none exists.
                activity.printer = session.getESCPOSPrinter();
                if(activity.printer == null) {
                    activity.printer = new CitizenPrinter();
                    activity.printer.setContext(activity.activity);
                    session.setESCPOSPrinter(activity.printer);
                    Objects.toString(activity.printer);
                }
                String interfaceType = activity.interfaceType;
                String portAddress = activity.portAddress;
                int connectResult = activity.openConnection(interfaceType, portAddress);
                // 1001 from openConnection is handled as an already-open connection, which is
                // checked with printerCheck() and reopened if that check fails.
                if(1001 == connectResult) {
                    if(activity.printer.printerCheck() == 0) {
                        // Map the printer status bits to a result code
                        int status = activity.printer.queryState();
                        // Bits are tested in the order 16, 0x20, 0x80, so a status of 0x30 gives
                        // 1201. A nonzero status with none of these bits, such as 0x01, leaves
                        // connectResult at 1001, which still counts as connected below.
                        if(status == 0) {
                            connectResult = 0;
                        }
                        else if((status & 16) > 0) {
                            connectResult = 1201;
                        }
                        else if((status & 0x20) > 0) {
                            connectResult = 1202;
                        }
                        else if((status & 0x80) > 0) {
                            connectResult = 1102;
                        }
                    }
                    else {
                        if(activity.printer == null) {
                            activity.printer = UserSession.getInstance().getESCPOSPrinter();
                        }
                        if(activity.printer != null) {
                            activity.printer.disconnectPrinter();
                        }
                        // The reopen result replaces 1001 and decides whether printing goes ahead.
                        connectResult = activity.openConnection(interfaceType, portAddress);
                    }
                }
                try {
                    // An interrupt during the pause is ignored and the task carries on.
                    Thread.sleep(100L);
                }
                catch(InterruptedException ignored) {
                }
                // Stored before printing so the mode 1 step can tell a connect failure from a
                // print failure.
                activity.connectResult = connectResult;
                if(0 == connectResult || 1001 == connectResult) {
                    // Direct printing repeats for printCount copies; the registration path below
                    // prints once no matter what printCount holds.
                    if(!activity.isRegistration) {
                        // Stops at the first failing copy; printResult then holds that copy's error.
                        for(int copy = 1; copy <= activity.printCount; ++copy) {
                            // This return value is always overwritten by the printBitmap result
                            // just below.
                            int result = activity.printer.transactionPrint(11);
                            // Spinner position 1 selects 256; any other position selects 34.
                            int printMode = 256;
                            if(activity.modeSpinner.getSelectedItemPosition() != 1) {
                                printMode = 34;
                            }
                            try {
                                // If printBitmap throws, the copy fails with 1104.
                                result = activity.printer.printBitmap(activity.bitmap, printMode);
                            }
                            catch(Exception e) {
                                String logTag = PrintImageActivity.logTag;
                                StringBuilder builder = new StringBuilder();
                                builder.append("printBitmap() Exception:");
                                builder.append(e.getMessage());
                                builder.append(" - ");
                                builder.append(e.getCause());
                                Log.e(logTag, builder.toString());
                                result = 1104;
                            }
                            if(result == 0) {
                                // Feed and cut or mark happen only after a copy printed without
                                // error.
                                activity.printer.setUnitFeed(32);
                                // The paper type string picks between cutPaper and markFeed; any text
                                // other than this exact string takes the markFeed branch.
                                if(activity.paperType.equals("Thermal Roll Paper")) {
                                    activity.printer.cutPaper();
                                }
                                else {
                                    activity.printer.markFeed();
                                }
                                result = activity.printer.transactionPrint(12);
                            }
                            else {
                                // transactionPrint(12) is called even on failure, but its return value is dropped
                                // so the earlier error code is kept.
                                activity.printer.transactionPrint(12);
                            }
                            activity.printResult = result;
                            if(result != 0) {
                                break;
                            }
                        }
                    }
                    else {
                        File file = activity.bitmapFile;
                        int result;
                        // With no file the result is 1103 and no printer call is made for this
                        // copy.
                        if(file == null) {
                            result = 1103;
                        }
                        else {
                            String path = file.getPath();
                            activity.printer.transactionPrint(11);
                            int printMode = 40;
                            // Position 1 selects 40, any other position 36.
                            if(activity.modeSpinner.getSelectedItemPosition() != 1) {
                                printMode = 36;
                            }
                            // The file is stored under nvKeyCode first and then printed from that
                            // key with printNVBitmap.
                            result = activity.printer.setNVBitmap(activity.nvKeyCode, -11, printMode, path);
                            int keyCode = activity.nvKeyCode;
                            // A failed setNVBitmap skips printing and only closes with
                            // transactionPrint(12), keeping the setNVBitmap error.
                            if(result == 0) {
                                result = activity.printer.printNVBitmap(keyCode);
                                if(result == 0) {
                                    activity.printer.setUnitFeed(32);
                                    if(activity.paperType.equals("Thermal Roll Paper")) {
                                        activity.printer.cutPaper();
                                    }
                                    else {
                                        activity.printer.markFeed();
                                    }
                                    result = activity.printer.transactionPrint(12);
                                }
                                else {
                                    // A failing printNVBitmap keeps its own error, since the
                                    // closing call's result is dropped.
                                    activity.printer.transactionPrint(12);
                                }
                            }
                            else {
                                activity.printer.transactionPrint(12);
                            }
                        }
                        // The registration path writes printResult once, after the whole
                        // store-and-print sequence.
                        activity.printResult = result;
                    }
                    // clearOutput is called only after a print error.
                    if(activity.printResult != 0) {
                        activity.printer.clearOutput();
                    }
                }
                // With keepConnection set, the printer stays connected in the session for the next
                // job.
                if(!activity.keepConnection) {
                    if(activity.printer == null) {
                        activity.printer = UserSession.getInstance().getESCPOSPrinter();
                    }
                    if(activity.printer != null) {
                        activity.printer.disconnectPrinter();
                    }
                }
                // A new task object carrying mode 1 is posted rather than this one, so its run()
                // takes the result branch.
                handler.post(new PrintImageTask(activity, 1));
                return;
            }
            default: {
                activity.progressDialog.dismiss();
                // A connect failure is reported alone; printResult is looked at only when the
                // connection succeeded, and nothing is shown when both are 0.
                if(0 != activity.connectResult && 1001 != activity.connectResult) {
                    PrinterStatus.showCSJPOSLibResultDialog(activity.activity, activity.connectResult, activity.interfaceType, activity.portAddress);
                    return;
                }
                if(activity.printResult != 0) {
                    PrinterStatus.showCSJPOSLibResultDialog(activity.activity, activity.printResult, activity.interfaceType, activity.portAddress);
                }
            }
        }
    }
}
