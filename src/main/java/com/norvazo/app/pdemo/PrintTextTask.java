package com.norvazo.app.pdemo;

import android.os.Handler;
import android.os.Looper;

import com.norvazo.app.assist.UserSession;

import citizen.printer.CitizenPrinter;

import java.util.Objects;

/**
 * Prints the text in the preview field printCount times on a worker thread; task id 0 does the
 * printing, and any other id closes the progress dialog and reports the result.
 */
public final class PrintTextTask implements Runnable {
  public final PrintTextActivity activity;
  public final int taskId;

  public PrintTextTask(PrintTextActivity activity, int taskId) {
    this.taskId = taskId;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (taskId) {
      default:
        activity.progressDialog.dismiss();
        int result = activity.lastResult;
        if (0 == result || 1001 == result) {
          // Unlike the sample task, a status of 1105 is also treated as success here, so no dialog
          // is shown for it.
          if (0 == activity.lastStatus || 1105 == activity.lastStatus) {
            // success, nothing to show
          } else {
            result = activity.lastStatus;
            PrinterStatus.showCSJPOSLibResultDialog(activity.context, result,
                activity.interfaceType, activity.portAddress);
          }
        } else {
          PrinterStatus.showCSJPOSLibResultDialog(activity.context, result,
              activity.interfaceType, activity.portAddress);
        }
        break;

      case 0:
        Handler handler = new Handler(Looper.getMainLooper());
        UserSession session = UserSession.getInstance();
        activity.printer = session.getESCPOSPrinter();
        if (null == activity.printer) {
          activity.printer = new CitizenPrinter();
          activity.printer.setContext(activity.context);
          session.setESCPOSPrinter(activity.printer);
          Objects.toString(activity.printer);
        }
        result = activity.connectPrinter(activity.interfaceType, activity.portAddress);

        // On 1001, either map the printer status bits to a result or close and reconnect
        if (1001 == result) {
          // Status 0 maps the alert bits with priority 0x10, then 0x20, then 0x80; any other
          // status closes the connection and reconnects once.
          if (0 == activity.printer.printerCheck()) {
            int alerts = activity.printer.queryState();
            if (0 == alerts) {
              result = 0;
            } else if ((alerts & 0x10) > 0) {
              result = 1201;
            } else if ((alerts & 0x20) > 0) {
              result = 1202;
            } else if ((alerts & 0x80) > 0) {
              result = 1102;
            }
          } else { // try to recover the device
            if (null == activity.printer) {
              activity.printer = UserSession.getInstance().getESCPOSPrinter();
            }
            // close the connection
            if (null != activity.printer) {
              activity.printer.disconnectPrinter();
            }
            result = activity.connectPrinter(activity.interfaceType, activity.portAddress);
          }
        }
        // The short pause comes before printing starts, and an interrupt during it is ignored.
        try { Thread.sleep(100); } catch (InterruptedException e) { }
        activity.lastResult = result;

        if (0 == result || 1001 == result) {
          // The loop runs printCount times, and each pass prints the whole preview text again, so
          // printCount works as a copy count; the loop stops at the first nonzero status.
          for (int i = 1; i <= activity.printCount; i++) {
            activity.printer.transactionPrint(0x0b);
            activity.printer.setEncoding(activity.characterSet);

            // The text is read from the EditText on this worker thread, once for each pass.
            String previewText = activity.previewEditText.getText().toString();
            result = activity.printer.printText(0, 0, 0, previewText);
            // Single sheet paper vs Continuous roll
            if(activity.paperType.equals("Thermal Roll Paper")) {
              activity.printer.cutPaper();
            } else {
              activity.printer.markFeed();
            }
            activity.lastStatus = activity.printer.transactionPrint(0x0C);
            if (0 != activity.lastStatus) {
              break;
            }
          } // end of for loop

          if (0 != activity.lastStatus) {
            activity.printer.clearOutput();
          }
        } // end if result succeeded

        // The connection is closed unless the user chose to keep it; the result is always reported
        // by the posted task afterward.
        if (!activity.keepConnection) {
          if (null == activity.printer) {
            activity.printer = UserSession.getInstance().getESCPOSPrinter();
          }
          // close the connection
          if (null != activity.printer) {
            activity.printer.disconnectPrinter();
          }
        }
        // ask to dismiss the loading progress dialog
        handler.post(new PrintTextTask(activity, 1));
        break;
    } // end switch
  } // ends method
}
