/*
 * Runs one of several jobs chosen by mode, with target and argument cast to what that mode
 * expects. The default mode ends the splash by starting the given Activity class. Mode 1 appends
 * scanned barcode text, and mode 2 reports a SettingsActivity connection check, saving the port on
 * success. Mode 0 does the printer work for PeripheralControlMenuActivity: it connects the shared
 * printer and maps its status to a result code. It then runs the chosen PrinterFunction up to
 * repeatCount times, disconnects unless keepConnection is set, and posts ActionRunnable mode 2 to
 * the main looper.
 */
package com.norvazo.app.pdemo;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norvazo.app.assist.AlertView;
import com.norvazo.app.assist.UserSession;

import citizen.printer.CitizenPrinter;
import printer.PrinterFacade;

import java.io.Serializable;

public final class TaskRunnable implements Runnable
{
    public final int mode;
    public final Object target;
    /**
     * Its type depends on mode: an Activity class by default, a barcode String in mode 1, a
     * PrinterFunction in mode 0. Mode 2 does not read it.
     */
    public final Serializable argument;

    public TaskRunnable(Object target, Serializable argument, int mode)
    {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
            default:
                // Default mode, reached with 0x03 from the splash screen. finish() after
                // startActivity means Back from MainActivity does not return to the splash.
                StartupScreenActivity startupActivity = (StartupScreenActivity)target;
                Class<?> mainClass = (Class<?>)argument;

                Intent intent = new Intent(startupActivity, mainClass);
                startupActivity.startActivity(intent);
                startupActivity.finish();
                return;

            case 1:
                ScannerDataListener scannerListener = (ScannerDataListener)target;
                String barcodeData = (String)argument;
                ScannerMonitoringActivity scannerActivity = scannerListener.outer;

                // Appends the scan and a newline to the existing text, then moves the caret to the
                // end. For example, "A1\n" plus "B2" gives "A1\nB2\n" with the selection at 6.
                String currentContent = scannerActivity.scanDataEditText.getText() + barcodeData + "\n";
                scannerActivity.scanDataEditText.setText(currentContent);
                scannerActivity.scanDataEditText.setSelection(currentContent.length());
                return;

            case 2:
                SettingsActivity settingsActivity = (SettingsActivity)target;
                // Mode 2 runs after ActionRunnable's connection check and first closes the
                // progress dialog shown during it.
                settingsActivity.progressDialog.dismiss();

                // Only 0 counts as success here. Any other value, 1001 included, goes to
                // showCSJPOSLibResultDialog.
                if (settingsActivity.resultCode == 0)
                {
                    // The three Bluetooth labels share saveBluetoothPort, and each save is keyed
                    // by selectedMode. An unmatched label saves nothing, but still updates
                    // UserSession and shows the success dialog.
                    switch (settingsActivity.interfaceType)
                    {
                        case "Bluetooth (Insecure)":
                        case "Bluetooth (Secure)":
                        case "Bluetooth":
                            Settings.saveBluetoothPort(settingsActivity.context, settingsActivity.selectedMode, settingsActivity.portAddress);
                            break;

                        case "USB":
                            Settings.saveUsbPort(settingsActivity.context, settingsActivity.selectedMode, settingsActivity.portAddress);
                            break;

                        case "Wi-Fi":
                            Settings.saveWiFiPort(settingsActivity.context, settingsActivity.selectedMode, settingsActivity.portAddress);
                            break;

                        default:
                            break;
                    }

                    // The checked port becomes the session's current port address.
                    UserSession userSession = UserSession.getInstance();
                    userSession.setPortAddress(settingsActivity.portAddress);

                    // Show Connect Result Dialog
                    String result = settingsActivity.getString(R.string.success_connection_check) + "\n";
                    result += settingsActivity.interfaceType + " : ";

                    // USB results omit the bracketed port; every other interface shows it after
                    // the type and a colon.
                    if (!settingsActivity.interfaceType.equals("USB"))
                    {
                        result += "[ " + settingsActivity.portAddress + " ]";
                    }

                    AlertView.show(settingsActivity.context, "Information", result);
                }
                else
                {
                    int resultCode = settingsActivity.resultCode;
                    PrinterStatus.showCSJPOSLibResultDialog(settingsActivity.context, resultCode, settingsActivity.interfaceType, settingsActivity.portAddress);
                }
                return;

            case 0:
                PeripheralControlMenuActivity peripheralActivity = (PeripheralControlMenuActivity)target;
                // Mode 0 gets the function to run as its argument, as passed by
                // PeripheralControlMenuActivity.
                PeripheralControlMenuActivity.PrinterFunction printerFunction = (PeripheralControlMenuActivity.PrinterFunction)argument;

                // Used at the end to post ActionRunnable mode 2 onto the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());

                UserSession userSession = UserSession.getInstance();
                // Same shared-printer lookup as ActionRunnable's default mode: the UserSession
                // instance is reused, or a new one is created and stored.
                peripheralActivity.escposPrinter = userSession.getESCPOSPrinter();

                if (null == peripheralActivity.escposPrinter)
                {
                    peripheralActivity.escposPrinter = new CitizenPrinter();
                    peripheralActivity.escposPrinter.setContext(peripheralActivity.activity);
                    userSession.setESCPOSPrinter(peripheralActivity.escposPrinter);

                    peripheralActivity.escposPrinter.toString();
                }

                String interfaceType = peripheralActivity.interfaceType;
                String portAddress = peripheralActivity.portAddress;
                // Only 1001 from connectPrinter leads to the status checks; other codes pass
                // through unchanged.
                int resultCode = peripheralActivity.connectPrinter(interfaceType, portAddress);

                if (1001 == resultCode)
                {
                    int posPtrStatus = peripheralActivity.escposPrinter.printerCheck();
                    if (posPtrStatus == 0)
                    {
                        int statusCode = peripheralActivity.escposPrinter.queryState();
                        // Same bit order as the settings check: 0x10 gives 1201, else 0x20 gives
                        // 1202, else 0x80 gives 1102. A nonzero status with none of these bits
                        // keeps 1001.
                        if (statusCode != 0)
                        {
                            if ((statusCode & 0x10) > 0)
                            {
                                resultCode = 1201;
                            }
                            else
                            if ((statusCode & 0x20) > 0)
                            {
                                resultCode = 1202;
                            }
                            else
                            if ((statusCode & 0x80) > 0)
                            {
                                resultCode = 1102;
                            }
                        }
                        else
                        {
                            resultCode = 0;
                        }
                    }
                    else
                    {
                        // When printerCheck() is nonzero, the printer's disconnectPrinter() is called and the connection is
                        // retried once.
                        if (null == peripheralActivity.escposPrinter)
                        {
                            peripheralActivity.escposPrinter = UserSession.getInstance().getESCPOSPrinter();
                        }

                        if (null != peripheralActivity.escposPrinter)
                        {
                            peripheralActivity.escposPrinter.disconnectPrinter();
                        }
                        resultCode = peripheralActivity.connectPrinter(interfaceType, portAddress);
                    }
                }

                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    /* ignore */
                }
                finally
                {
                    // Inside finally, so it runs even if the sleep is interrupted; resultCode
                    // holds the connect result that ActionRunnable mode 2 checks.
                    peripheralActivity.resultCode = resultCode;
                    // When the connection fails, no transaction runs and statusCode is left
                    // unchanged. ActionRunnable mode 2 then reports resultCode without reading
                    // statusCode.
                    if ((0 == peripheralActivity.resultCode) || (1001 == peripheralActivity.resultCode))
                    {
                        // Runs repeatCount times (1 from a menu click) and stops early once
                        // transactionPrint(12) returns nonzero.
                        for (int count = 1; count <= peripheralActivity.repeatCount; count++)
                        {
                            peripheralActivity.escposPrinter.transactionPrint(11);

                            String tag = printerFunction.toString();
                            // Only OpenDrawer1 and OpenDrawer2 send a command between the two
                            // transactionPrint calls. DisplaySample1, DisplaySample2 and
                            // GetDrawerStatus send nothing there.
                            switch (printerFunction)
                            {
                                case OpenDrawer1:
                                    peripheralActivity.escposPrinter.openDrawer(1);
                                    break;

                                case OpenDrawer2:
                                    peripheralActivity.escposPrinter.openDrawer(2);
                                    break;

                                case DisplaySample1:
                                case DisplaySample2:
                                case GetDrawerStatus:
                                default:
                                    /* ignore */
                                    break;
                            }

                            // printResult keeps transactionPrint(12)'s result; only 0 lets the function-specific
                            // follow-up below run.
                            int printResult = peripheralActivity.escposPrinter.transactionPrint(12);
                            if (0 == printResult)
                            {
                                // The drawer-open cases wait one second and then fall through into
                                // GetDrawerStatus, so an open also refreshes drawerStatus.
                                // GetDrawerStatus falls through to default, which ends the switch.
                                switch (printerFunction)
                                {
                                    case OpenDrawer1:
                                    case OpenDrawer2:
                                        try
                                        {
                                            Thread.sleep(1000 * 1);
                                        }
                                        catch (Exception e)
                                        {
                                            /* ignore */
                                        }

                                    case GetDrawerStatus:
                                        String sw = "-";
                                        if (peripheralActivity.escposPrinter.printerCheck() == 0)
                                        {
                                            int status;

                                            // Reads the status byte straight from the driver,
                                            // logging the call and the result when the logger is
                                            // enabled. With no driver the status is 0, which gives
                                            // Low.
                                            PrinterFacade printerBase = peripheralActivity.escposPrinter;
                                            if (printerBase.logger.enabled)
                                            {
                                                printerBase.logger.logCall("status", 0xFF);
                                            }
                                            if (null != printerBase.driver)
                                            {
                                                status = printerBase.driver.getStatusByte();
                                            }
                                            else
                                            {
                                                status = 0;
                                            }
                                            if (printerBase.logger.enabled)
                                            {
                                                printerBase.logger.logResult("status", status);
                                            }

                                            String hexStr = String.format("posPtr.status(): 0x%1$02X", status);
                                            // Bit 0x02 of the status selects "High": 0x03 gives
                                            // High, 0x01 gives Low. The text stays "-" when printerCheck() is
                                            // nonzero.
                                            sw = ((status & 0x02) > 0) ? "High" : "Low";
                                        }
                                        // Written on every pass that reaches this case, so the
                                        // value from the last such pass is the one ActionRunnable
                                        // mode 2 shows.
                                        peripheralActivity.drawerStatus = sw;
                                    default:
                                        break;
                                }
                            }
                            // Records each pass's transactionPrint(12) result. A nonzero value
                            // ends the loop early, and ActionRunnable mode 2 may report it.
                            peripheralActivity.statusCode = printResult;
                            if (0 != peripheralActivity.statusCode)
                            {
                                break;
                            }
                        }

                        // clearOutput() is called only after a nonzero transactionPrint(12) result.
                        if (0 != peripheralActivity.statusCode)
                        {
                            peripheralActivity.escposPrinter.clearOutput();
                        }
                    }

                    // Unless keepConnection is set, disconnectPrinter() is called on the shared printer after
                    // every job.
                    if (!peripheralActivity.keepConnection)
                    {
                        if (null == peripheralActivity.escposPrinter)
                        {
                            peripheralActivity.escposPrinter = UserSession.getInstance().getESCPOSPrinter();
                        }

                        if (null != peripheralActivity.escposPrinter)
                        {
                            peripheralActivity.escposPrinter.disconnectPrinter();
                        }
                    }

                    // Posted last, after resultCode, statusCode and drawerStatus are written and
                    // the printer is disconnected. That task closes the dialog and shows the
                    // outcome.
                    ActionRunnable action = new ActionRunnable(0x02, peripheralActivity);
                    handler.post(action);
                }
                return;
        }
    }
}
