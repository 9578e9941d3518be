/*
 * Connects to the printer and prints the QR code screen's text, in two phases chosen by mode. Mode
 * 0 runs on a worker thread with the same session printer lookup, connection and status check, and
 * disconnect step as the image task. It prints one QR code per copy for printCount copies, then
 * posts a mode 1 task to the main looper. Mode 1 dismisses the progress dialog and shows a result
 * dialog for a failed connection or, otherwise, a failed print.
 */
package com.norvazo.app.pdemo;

import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.norvazo.app.assist.UserSession;

import citizen.printer.CitizenPrinter;

import java.util.Objects;

public final class PrintQrCodeTask implements Runnable {
    /**
     * 0 runs the print work on a worker thread; any other value runs the result step on the main
     * thread.
     */
    public final int mode;
    public final PrintQRcodeActivity activity;
    public PrintQrCodeTask(PrintQRcodeActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public final void run() {
        PrintQRcodeActivity activity = this.activity;
        switch(this.mode) {
            case 0: {
                activity.getClass();
                // Main-looper handler so the result step runs on the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                UserSession session = UserSession.getInstance();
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
                // 1001 means the connection is already open; it is checked with printerCheck() and reopened
                // if that check fails.
                if(1001 == connectResult) {
                    if(activity.printer.printerCheck() == 0) {
                        // Map the printer status bits to a result code
                        int status = activity.printer.queryState();
                        // Bits 16, 0x20 and 0x80 are tested in that order, so 0xA0 maps to 1202;
                        // other nonzero states keep 1001 and are still treated as connected.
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
                        connectResult = activity.openConnection(interfaceType, portAddress);
                    }
                }
                try {
                    Thread.sleep(100L);
                }
                catch(InterruptedException ignored) {
                }
                activity.connectResult = connectResult;
                if(0 == connectResult || 1001 == connectResult) {
                    for(int copy = 1; copy <= activity.printCount; ++copy) {
                        // The return of this opening call is not checked; only the closing
                        // transactionPrint(12) sets printResult.
                        activity.printer.transactionPrint(11);
                        activity.printer.setEncoding(activity.characterSet);
                        // Text and spinner choices are read inside the loop, so each copy uses the
                        // screen's current values.
                        String text = ((EditText)activity.findViewById(R.id.demo_print_qrcode_editText)).getText().toString();
                        // The spinner item text is parsed as an int; text that is not a decimal
                        // int throws NumberFormatException on the worker thread, and the mode 1
                        // post is then never reached.
                        int moduleSize = Integer.parseInt(activity.moduleSizeSpinner.getSelectedItem().toString());
                        // Position 0 or any position past 3 gives 48, 1 gives 49, 2 gives 50, and
                        // 3 keeps the initial 51.
                        int errorCorrection = 51;
                        switch(activity.errorCorrectionSpinner.getSelectedItemPosition()) {
                            case 1: {
                                errorCorrection = 49;
                                break;
                            }
                            case 2: {
                                errorCorrection = 50;
                                break;
                            }
                            case 3: {
                                break;
                            }
                            default: {
                                errorCorrection = 48;
                            }
                        }
                        int alignPosition = activity.alignSpinner.getSelectedItemPosition();
                        int alignment = 0;
                        // Positions 1 and 2 pass through as alignment 1 and 2; every other
                        // position gives 0.
                        if(alignPosition == 1) {
                            alignment = 1;
                        }
                        else if(alignPosition == 2) {
                            alignment = 2;
                        }
                        activity.printer.printQRCode(moduleSize, errorCorrection, alignment, text);
                        activity.printer.setUnitFeed(32);
                        // Only the exact string "Thermal Roll Paper" cuts; any other paper type
                        // uses markFeed.
                        if(activity.paperType.equals("Thermal Roll Paper")) {
                            activity.printer.cutPaper();
                        }
                        else {
                            activity.printer.markFeed();
                        }
                        // If printCount is below 1 the loop never runs, so printResult keeps whatever
                        // value it held before.
                        activity.printResult = activity.printer.transactionPrint(12);
                        if(activity.printResult != 0) {
                            break;
                        }
                    }
                    // clearOutput runs only after a failed copy, which also ended the loop early.
                    if(activity.printResult != 0) {
                        activity.printer.clearOutput();
                    }
                }
                // Without keepConnection the printer is disconnected but stays in the session for
                // reuse.
                if(!activity.keepConnection) {
                    if(activity.printer == null) {
                        activity.printer = UserSession.getInstance().getESCPOSPrinter();
                    }
                    if(activity.printer != null) {
                        activity.printer.disconnectPrinter();
                    }
                }
                // A fresh task with mode 1 goes to the main looper, so its run() takes the result
                // branch.
                handler.post(new PrintQrCodeTask(activity, 1));
                return;
            }
            default: {
                activity.progressDialog.dismiss();
                // A connect failure is reported alone; printResult is checked only once the
                // connection succeeded.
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
