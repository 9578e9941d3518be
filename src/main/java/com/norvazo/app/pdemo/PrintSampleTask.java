/*
 * Runs the sample-receipt print job and then reports its outcome, chosen by taskId. Id 0 takes the
 * shared CitizenPrinter from UserSession or creates and stores one, and connects. It turns a 1001
 * connect result into a status code or reconnects, then prints activity.copies copies of the
 * sample picked by the selected radio button, and disconnects unless keepConnection is set. It
 * ends by posting a new task with id 1 to the main looper, and that task dismisses the progress
 * dialog and shows a result dialog. The two runs share state only through the activity's
 * resultCode and printerState, which id 0 writes before posting id 1.
 */
package com.norvazo.app.pdemo;

import android.os.Handler;
import android.os.Looper;

import com.norvazo.app.assist.UserSession;

import citizen.printer.CitizenPrinter;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Objects;

public final class PrintSampleTask implements Runnable {
  public final PrintSampleActivity activity;
  public final int taskId;

  public PrintSampleTask(PrintSampleActivity activity, int taskId) {
    this.taskId = taskId;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (taskId) {
      // Written first but reached for any id other than 0; task 0 posts it through a main-looper
      // Handler, so it runs on the main thread where the dialog can be touched.
      default:
        activity.progressDialog.dismiss();
        int result = activity.resultCode;
        // 0 and 1001 both count as a usable connection, so the outcome then comes from
        // printerState, which holds the value of the last transactionPrint(12) call.
        if (0 == result || 1001 == result) {
          if (0 == activity.printerState) {
            // success, nothing to show
          } else {
            // The dialog then shows printerState, the status of the last finished copy, in place
            // of the connect code.
            result = activity.printerState;
            PrinterStatus.showCSJPOSLibResultDialog(activity.activity, result,
                    activity.interfaceType, activity.portAddress);
          }
        } else {
          // Any other connect result is shown as it is, and printerState is ignored because no
          // printing was tried.
          PrinterStatus.showCSJPOSLibResultDialog(activity.activity, result,
                  activity.interfaceType, activity.portAddress);
        }
        break;

      case 0:
        // Used only at the end, to post the reporting task to the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        UserSession session = UserSession.getInstance();
        // One printer object is kept in UserSession across jobs; a new one is made and stored only
        // when the session holds none.
        activity.escPosPrinter = session.getESCPOSPrinter();
        if (null == activity.escPosPrinter) {
          activity.escPosPrinter = new CitizenPrinter();
          activity.escPosPrinter.setContext(activity.activity);
          session.setESCPOSPrinter(activity.escPosPrinter);
          Objects.toString(activity.escPosPrinter);
        }
        // This code treats 0 and 1001 as a usable connection; any other code skips printing and is
        // reported as it is.
        result = activity.connect(activity.interfaceType, activity.portAddress);

        // On 1001, either map the printer status bits to a result or close and reconnect
        if (1001 == result) {
          // When printerCheck() returns 0, the alert bits from queryState() are mapped to result codes; bit 0x10 is
          // checked before 0x20 and 0x80, so it wins when several bits are set.
          if (0 == activity.escPosPrinter.printerCheck()) {
            int alerts = activity.escPosPrinter.queryState();
            // alerts 0x30 gives 1201 because 0x10 is tested first; a nonzero value with none of
            // 0x10, 0x20 or 0x80 set, such as 0x01, leaves result at 1001 and printing still goes
            // ahead.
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
            // escPosPrinter was assigned above, so this fallback only matters if connect cleared
            // it.
            if (null == activity.escPosPrinter) {
              activity.escPosPrinter = UserSession.getInstance().getESCPOSPrinter();
            }
            // close the connection
            if (null != activity.escPosPrinter) {
              activity.escPosPrinter.disconnectPrinter();
            }
            // The reconnect result replaces 1001 without being checked again, so a second 1001
            // here still leads to printing.
            result = activity.connect(activity.interfaceType, activity.portAddress);
          }
        }
        // A 100 ms pause before the result is stored; an InterruptedException only ends it early
        // and is otherwise ignored.
        try { Thread.sleep(100); } catch (InterruptedException e) { }
        // Stored before any printing; the printText returns later written to result are not copied
        // back, so the reporting task sees only this code and printerState.
        activity.resultCode = result;

        // If copies is 0 or less the loop body never runs, and printerState keeps whatever value
        // it held before this job.
        if (0 == result || 1001 == result) {
          // i also serves as the receipt number, padded to eight digits; copy 3 prints 00000003.
          for (int i = 1; i <= activity.copies; i++) {
            // transactionPrint(0x0b) is called at the start of each copy, and transactionPrint(0x0C) is called after the cut or
            // feed, so the two calls bracket one copy.
            activity.escPosPrinter.transactionPrint(0x0b);
            // The encoding is set again at the start of every copy, inside the transaction.
            activity.escPosPrinter.setEncoding(activity.characterSet);

            // openDrawer(0x01) and openDrawer(0x02) are sent only before the first copy.
            if (i == 1) {
              activity.escPosPrinter.openDrawer(0x01);
              activity.escPosPrinter.openDrawer(0x02);
            }

            // A radio id matching none of the four cases prints no body, but the copy is still cut
            // or fed and its transaction closed.
            switch (activity.selectedRadio.getId()) {
              case R.id.print_sample_radioButton01: {
                // Locale.JAPAN is ja_JP, and Locale.equals compares the country as well as the
                // language, so a default locale of Japanese with no country or another country
                // gets the English receipt.
                if (Locale.JAPAN.equals(Locale.getDefault())) {
                  byte[] arrayOfCommand = new byte[]{
                      (byte) 27, // 0x1b ESC
                      (byte) 97, // 0x61
                      (byte) 1
                  }; // center alignment
                  // setUnitFeed(8) is called only when printNVBitmap(1) returns 0 after the ESC a 1 bytes are sent.
                  if (activity.sendInit) {
                    activity.escPosPrinter.printData(arrayOfCommand);
                    if (activity.escPosPrinter.printNVBitmap(1) == 0) {
                      activity.escPosPrinter.setUnitFeed(8);
                    }
                  }
                  // extraFeed only adds printWatermark(1); printWatermark(0) is sent later whether
                  // or not it was set.
                  if (activity.extraFeed) {
                    activity.escPosPrinter.printWatermark(1);
                  }

                  // Each printText() call overwrites result, so only the return of the last call is kept,
                  // and a failure in an earlier line does not stop the rest.
                  result = activity.escPosPrinter.printText(1, 8, 1,
                          "サンプル商店(株)\n\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "見本県見本市見本町1-2-3\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "TEL (123)-456-7890\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "毎度、お買い上げ有難うございます\n\n");

                  // getDayTime supplies the timestamp line, followed by two line feeds.
                  String timeStr = activity.getDayTime() + "\n\n";
                  result = activity.escPosPrinter.printText(1, 0, 0, timeStr);
                  result = activity.escPosPrinter.printText(1, 0, 0x10,
                          "領 収 証\n\n");

                  // Prices and totals are fixed text, not computed: 128 + 158 = 286 and 1,000 −
                  // 286 = 714, so changing an item means editing these lines together.
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "あんパン                   \\128\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "メロンパン                 \\158\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "--------------------------------\n");
                  result = activity.escPosPrinter.printText(1, 8, 0x10,
                          "合  計      \\286\n");
                  result = activity.escPosPrinter.printText(1, 0, 0x10,
                          "お預り    \\1,000\n");
                  result = activity.escPosPrinter.printText(1, 8, 0x10,
                          "おつり      \\714\n");

                  // printWatermark(0) is reset here, at the end of the receipt body, so any later text is
                  // printed without the emphasis set by printWatermark(1).
                  activity.escPosPrinter.printWatermark(0);
                  // setUnitFeed(16) and setUnitFeed(32) bracket the QR code, and the receipt
                  // number is printed after them.
                  activity.escPosPrinter.setUnitFeed(16);
                  activity.escPosPrinter.printQRCode(6, 48, 1, "http://www.sample-shop.example");
                  activity.escPosPrinter.setUnitFeed(32);

                  // The pattern pads to eight digits: copy 12 becomes 00000012.
                  DecimalFormat receiptNumberFormat = new DecimalFormat("00000000");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "サンプル 1  レシートNo:" + receiptNumberFormat.format(i) + "\n");
                } else {
                  // The English branch sends the same command sequence as the Japanese one; only
                  // the text lines and one printText argument differ.
                  byte[] arrayOfCommand = new byte[]{
                      (byte) 27, // 0x1b ESC
                      (byte) 97, // 0x61
                      (byte) 1
                  }; // center alignment
                  if (activity.sendInit) {
                    activity.escPosPrinter.printData(arrayOfCommand);
                    if (activity.escPosPrinter.printNVBitmap(1) == 0) {
                      activity.escPosPrinter.setUnitFeed(8);
                    }
                  }
                  if (activity.extraFeed) {
                    activity.escPosPrinter.printWatermark(1);
                  }

                  result = activity.escPosPrinter.printText(1, 8, 1,
                          "SAMPLE SHOP\n\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "1-2-3, Sample Town\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "TEL (123)-456-7890\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "Thank you for coming to our shop\n\n");

                  String timeStr = activity.getDayTime() + "\n\n";
                  result = activity.escPosPrinter.printText(1, 0, 0, timeStr);
                  result = activity.escPosPrinter.printText(1, 0, 0x10,
                          "Receipt\n\n");

                  // Fixed figures: 1.99 + 0.99 = 2.98, plus 0.14 tax gives 3.12, and 4.00 − 3.12 =
                  // 0.88 change; none of them are computed.
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "Hamburger                 $1.99\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "Drink                     $0.99\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "--------------------------------\n");
                  // Unlike the Japanese total line, this one passes 0 as the third argument.
                  result = activity.escPosPrinter.printText(1, 8, 0,
                          "Excluded tax              $2.98\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "Tax(5%)                   $0.14\n");
                  result = activity.escPosPrinter.printText(1, 0, 0x10,
                          "Payment    $4.00\n");
                  result = activity.escPosPrinter.printText(1, 8, 0x10,
                          "Change     $0.88\n");

                  activity.escPosPrinter.printWatermark(0);
                  activity.escPosPrinter.setUnitFeed(16);
                  activity.escPosPrinter.printQRCode(6, 48, 1, "http://www.sample-shop.example");
                  activity.escPosPrinter.setUnitFeed(32);

                  DecimalFormat receiptNumberFormat = new DecimalFormat("00000000");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "Sample 1  Receipt No:" + receiptNumberFormat.format(i) + "\n");
                }
                break;
              }

              // Sample 2 prints the same header and items as sample 1, then the receipt number and
              // a rule in place of the QR code, and then a page-mode block.
              case R.id.print_sample_radioButton02: {
                if (Locale.JAPAN.equals(Locale.getDefault())) {
                  byte[] arrayOfCommand = new byte[]{
                      (byte) 27, // 0x1b ESC
                      (byte) 97, // 0x61
                      (byte) 1
                  }; // center alignment
                  if (activity.sendInit) {
                    activity.escPosPrinter.printData(arrayOfCommand);
                    if (activity.escPosPrinter.printNVBitmap(1) == 0) {
                      activity.escPosPrinter.setUnitFeed(8);
                    }
                  }
                  if (activity.extraFeed) {
                    activity.escPosPrinter.printWatermark(1);
                  }

                  result = activity.escPosPrinter.printText(1, 8, 1,
                          "サンプル商店(株)\n\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "見本県見本市見本町1-2-3\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "TEL (123)-456-7890\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "毎度、お買い上げ有難うございます\n\n");

                  String timeStr = activity.getDayTime() + "\n\n";
                  result = activity.escPosPrinter.printText(1, 0, 0, timeStr);
                  result = activity.escPosPrinter.printText(1, 0, 0x10,
                          "領 収 証\n\n");

                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "あんパン                   \\128\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "メロンパン                 \\158\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "--------------------------------\n");
                  result = activity.escPosPrinter.printText(1, 8, 0x10,
                          "合  計      \\286\n");
                  result = activity.escPosPrinter.printText(1, 0, 0x10,
                          "お預り    \\1,000\n");
                  result = activity.escPosPrinter.printText(1, 8, 0x10,
                          "おつり      \\714\n");

                  // Here printWatermark(0) comes only after the receipt number and rule, so with
                  // extraFeed those two lines are still printed under printWatermark(1).
                  activity.escPosPrinter.setUnitFeed(16);
                  DecimalFormat receiptNumberFormat = new DecimalFormat("00000000");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "サンプル 2  レシートNo:" + receiptNumberFormat.format(i) + "\n");

                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "--------------------------------\n");

                  activity.escPosPrinter.printWatermark(0);
                  activity.escPosPrinter.setUnitFeed(32);
                  // From pageModePrint(1) through pageModePrint(3), the output uses setPageModePrintArea() strings to place the amount, the
                  // shop name, the printBarCode() output and the QR code inside separate areas.
                  activity.escPosPrinter.pageModePrint(1);
                  // The three position and direction setters take no arguments and run once, after
                  // pageModePrint(1) and before any print area is set.
                  activity.escPosPrinter.setPageModeVerticalPosition();
                  activity.escPosPrinter.setPageModeHorizontalPosition();
                  activity.escPosPrinter.setPageModePrintDirection();

                  // Each area string is set just before the one item placed in it; the amount and
                  // shop name also pass their own printText arguments.
                  activity.escPosPrinter.setPageModePrintArea("260,0,120,800");
                  result = activity.escPosPrinter.printText(1, 0x88, 0x33,
                          "       \\ 286-  \n");
                  activity.escPosPrinter.setPageModePrintArea("160,0,88,560");
                  result = activity.escPosPrinter.printText(1, 0, 0x12,
                          "サンプル商店\n");
                  activity.escPosPrinter.setPageModePrintArea("64,80,88,520");
                  activity.escPosPrinter.printBarCode();
                  activity.escPosPrinter.setPageModePrintArea("40,600,160,160");
                  activity.escPosPrinter.printQRCode(5, 48, 0, "http://www.sample-shop.example");
                  // pageModePrint(3) is the last call of the block, made after all four areas hold
                  // their items.
                  activity.escPosPrinter.pageModePrint(3);
                } else {
                  byte[] arrayOfCommand = new byte[]{
                      (byte) 27, // 0x1b ESC
                      (byte) 97, // 0x61
                      (byte) 1
                  }; // center alignment
                  if (activity.sendInit) {
                    activity.escPosPrinter.printData(arrayOfCommand);
                    if (activity.escPosPrinter.printNVBitmap(1) == 0) {
                      activity.escPosPrinter.setUnitFeed(8);
                    }
                  }
                  if (activity.extraFeed) {
                    activity.escPosPrinter.printWatermark(1);
                  }

                  result = activity.escPosPrinter.printText(1, 8, 1,
                          "SAMPLE SHOP\n\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "1-2-3, Sample Town\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "TEL (123)-456-7890\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "Thank you for coming to our shop\n\n");

                  String timeStr = activity.getDayTime() + "\n\n";
                  result = activity.escPosPrinter.printText(1, 0, 0, timeStr);
                  result = activity.escPosPrinter.printText(1, 0, 0x10,
                          "Receipt\n\n");

                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "Hamburger                 $1.99\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "Drink                     $0.99\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "--------------------------------\n");
                  result = activity.escPosPrinter.printText(1, 8, 0,
                          "Excluded tax              $2.98\n");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "Tax(5%)                   $0.14\n");
                  result = activity.escPosPrinter.printText(1, 0, 0x10,
                          "Payment    $4.00\n");
                  result = activity.escPosPrinter.printText(1, 8, 0x10,
                          "Change     $0.88\n");

                  activity.escPosPrinter.setUnitFeed(16);
                  DecimalFormat receiptNumberFormat = new DecimalFormat("00000000");
                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "Sample 2  Receipt No:" + receiptNumberFormat.format(i) + "\n");

                  result = activity.escPosPrinter.printText(1, 0, 0,
                          "--------------------------------\n");

                  activity.escPosPrinter.printWatermark(0);
                  activity.escPosPrinter.setUnitFeed(32);
                  activity.escPosPrinter.pageModePrint(1);
                  activity.escPosPrinter.setPageModeVerticalPosition();
                  activity.escPosPrinter.setPageModeHorizontalPosition();
                  activity.escPosPrinter.setPageModePrintDirection();

                  activity.escPosPrinter.setPageModePrintArea("260,0,120,800");
                  // The page-mode amount is the pre-tax 2.98, not the 3.12 total with tax.
                  result = activity.escPosPrinter.printText(1, 0x88, 0x33,
                          "     $ 2.98-  \n");
                  activity.escPosPrinter.setPageModePrintArea("160,0,88,560");
                  result = activity.escPosPrinter.printText(1, 0, 0x12,
                          "SAMPLE SHOP\n");
                  activity.escPosPrinter.setPageModePrintArea("64,80,88,520");
                  activity.escPosPrinter.printBarCode();
                  activity.escPosPrinter.setPageModePrintArea("40,600,160,160");
                  activity.escPosPrinter.printQRCode(5, 48, 0, "http://www.sample-shop.example");
                  activity.escPosPrinter.pageModePrint(3);
                }
                break;
              }

              case R.id.print_sample_radioButton03: {
                if (Locale.JAPAN.equals(Locale.getDefault())) {
                  // Both locale branches call printRuler, so the locale makes no difference for
                  // this sample.
                  activity.printRuler();
                } else {
                  activity.printRuler();
                }
                break;
              }

              case R.id.print_sample_radioButton04: {
                if (Locale.JAPAN.equals(Locale.getDefault())) {
                  // As with the ruler, printSample is called the same way for either locale.
                  activity.printSample();
                } else {
                  activity.printSample();
                }
                break;
              }

              default:
                break;
            } // end of sample data statement list

            // Single sheet paper vs Continuous roll
            if (activity.paperType.equals("Thermal Roll Paper")) {
              // paperType must equal "Thermal Roll Paper" exactly, case included; any other value
              // takes markFeed.
              activity.escPosPrinter.cutPaper();
            } else {
              activity.escPosPrinter.markFeed();
            }

            // This status decides both whether more copies print and what the reporting task
            // shows.
            activity.printerState = activity.escPosPrinter.transactionPrint(0x0C);
            if (0 != activity.printerState) {
              // This break sits outside the inner switch, so it leaves the copy loop: with copies
              // 3 and a failure on copy 2, copy 3 is never printed.
              break;
            }
          } // end of for loop

          if (0 != activity.printerState) {
            // clearOutput() is called only when the last status was nonzero.
            activity.escPosPrinter.clearOutput();
          }
        } // end if result succeeded

        // With keepConnection set the connection is left as is and the printer object stays in
        // UserSession.
        if (!activity.keepConnection) {
          if (null == activity.escPosPrinter) {
            activity.escPosPrinter = UserSession.getInstance().getESCPOSPrinter();
          }
          // close the connection
          if (null != activity.escPosPrinter) {
            activity.escPosPrinter.disconnectPrinter();
          }
        }
        // ask to dismiss the loading progress dialog
        handler.post(new PrintSampleTask(activity, 1));
        break;
    } // end switch
  } // ends method
}
