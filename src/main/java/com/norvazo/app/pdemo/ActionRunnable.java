/*
 * Runs one of several follow-up jobs picked by mode, with target cast to the type that mode
 * expects. The default mode checks the printer connection for SettingsActivity. It connects the
 * printer shared through UserSession, turns its status into a result code, disconnects, and posts
 * TaskRunnable mode 2 through a main-looper Handler to show the outcome. Modes 0 and 1 finish a
 * Bluetooth or network device search on screen. Mode 2 finishes a PeripheralControlMenuActivity
 * job posted by TaskRunnable mode 0: it updates the drawer row and shows a dialog on failure.
 */
package com.norvazo.app.pdemo;

import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ScrollView;

import com.norvazo.app.assist.AlertView;
import com.norvazo.app.assist.Text2RowAdapter;
import com.norvazo.app.assist.Text2RowItem;
import com.norvazo.app.assist.UserSession;

import citizen.printer.CitizenPrinter;

public final class ActionRunnable implements Runnable
{
    public final int mode;
    public final Object target;

    public ActionRunnable(int mode, Object target)
    {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
            default:
                SettingsActivity settingsActivity = (SettingsActivity)target;

                // Bound to the main looper, so the result task posted at the end runs on the UI
                // thread whichever thread runs this job.
                Handler handler = new Handler(Looper.getMainLooper());

                // The printer object is shared through the UserSession singleton. A new one is
                // created and stored only when none exists yet, so later jobs reuse the same
                // instance.
                UserSession userSession = UserSession.getInstance();
                settingsActivity.escposPrinter = userSession.getESCPOSPrinter();

                if (settingsActivity.escposPrinter == null)
                {
                    settingsActivity.escposPrinter = new CitizenPrinter();
                    settingsActivity.escposPrinter.setContext(settingsActivity.context);
                    userSession.setESCPOSPrinter(settingsActivity.escposPrinter);

                    settingsActivity.escposPrinter.toString();
                }

                String interfaceType = settingsActivity.interfaceType;
                String portAddress = settingsActivity.portAddress;
                // Only 1001 from connectForInterface goes on to the status checks; any other code
                // is reported unchanged.
                int resultCode = settingsActivity.connectForInterface(interfaceType, portAddress);

                if (1001 == resultCode)
                {
                    int posPtrStatus = settingsActivity.escposPrinter.printerCheck();
                    if (posPtrStatus == 0)
                    {
                        // Bits are tested in the order 0x10, 0x20, 0x80, so the first set bit
                        // wins: 0x30 gives 1201 and 0x80 alone gives 1102. A nonzero status with
                        // none of these bits keeps 1001.
                        int statusCode = settingsActivity.escposPrinter.queryState();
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
                        // When printerCheck() is nonzero, the connection is dropped and retried once, and
                        // that retry's code is reported as it is.
                        settingsActivity.disconnectPrinter();
                        resultCode = settingsActivity.connectForInterface(interfaceType, portAddress);
                    }
                }

                // The result is stored and the printer disconnected in finally, so both happen
                // even if the short sleep is interrupted.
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
                    settingsActivity.resultCode = resultCode;
                    settingsActivity.disconnectPrinter();

                    // TaskRunnable mode 2 reads settingsActivity.resultCode, so the code must be
                    // written before this task is posted.
                    TaskRunnable task = new TaskRunnable(settingsActivity, "", 0x02);
                    handler.post(task);
                }
                return;

            case 1:
                // Mode 1 receives a NetDiscoveryRunnable and works on the SettingsActivity held in
                // its outer field.
                SettingsActivity.NetDiscoveryRunnable netDiscovery = (SettingsActivity.NetDiscoveryRunnable)target;
                SettingsActivity netSettings = netDiscovery.outer;

                // Redraws the list from discoveredItems, re-enables the buttons for the current
                // interface and closes the search progress dialog.
                netSettings.btAdapter.notifyDataSetChanged();
                netSettings.updateButtonStates(netSettings.interfaceType, true);
                netSettings.progressDialog.dismiss();

                if (netSettings.discoveredItems.isEmpty())
                {
                    /* ignore */
                }

                int count = netSettings.discoveredItems.size();

                // The list is resized to its new rows first. The scroll is then posted to the
                // ScrollView rather than run here, so it happens after this method returns.
                ListView listView = (ListView)netSettings.findViewById(R.id.demo_bt_ListView01);
                SettingsActivity.setListViewHeight(listView);

                ScrollView scrollView = (ScrollView)netSettings.findViewById(R.id.demo_setting_scrollView);
                scrollView.post(new ScrollRunnable(scrollView, 0x01));

                // An empty search shows the search_not_found text in an alert titled with the
                // interface type.
                if (netSettings.discoveredItems.isEmpty())
                {
                    String message = netSettings.getString(R.string.search_not_found);
                    AlertView.show(netSettings.context, netSettings.interfaceType, message);
                }
                return;

            case 0:
                // Mode 0 repeats mode 1 for a BluetoothDiscoveryRunnable. Only the ScrollRunnable
                // mode differs, and both modes scroll to the bottom.
                SettingsActivity.BluetoothDiscoveryRunnable btDiscovery = (SettingsActivity.BluetoothDiscoveryRunnable)target;
                SettingsActivity btSettings = btDiscovery.outer;

                btSettings.btAdapter.notifyDataSetChanged();
                btSettings.updateButtonStates(btSettings.interfaceType, true);
                btSettings.progressDialog.dismiss();

                if (btSettings.discoveredItems.isEmpty())
                {
                    /* ignore */
                }

                int btCount = btSettings.discoveredItems.size();

                ListView btListView = (ListView)btSettings.findViewById(R.id.demo_bt_ListView01);
                SettingsActivity.setListViewHeight(btListView);

                ScrollView btScrollView = (ScrollView)btSettings.findViewById(R.id.demo_setting_scrollView);
                btScrollView.post(new ScrollRunnable(btScrollView, 0x00));

                if (btSettings.discoveredItems.isEmpty())
                {
                    String message = btSettings.getString(R.string.search_not_found);
                    AlertView.show(btSettings.context, btSettings.interfaceType, message);
                }
                return;

            case 2:
                // Mode 2 runs after a TaskRunnable mode 0 job and closes that job's progress
                // dialog first.
                PeripheralControlMenuActivity peripheralActivity = (PeripheralControlMenuActivity)target;
                peripheralActivity.progressDialog.dismiss();

                // Row 8 of the menu is the drawer row. Its second text takes drawerStatus, which
                // TaskRunnable mode 0 writes as High, Low or "-" after a drawer function whose
                // transactionPrint(12) returned 0.
                Text2RowAdapter rowAdapter = (Text2RowAdapter)peripheralActivity.listView.getAdapter();
                Text2RowItem rowItem = rowAdapter.getItem(8);
                if (rowItem != null)
                {
                    String text1 = rowItem.getText1();
                    String text2 = rowItem.getText2();

                    rowItem.setText2(peripheralActivity.drawerStatus);
                    rowAdapter.notifyDataSetChanged();
                }

                // resultCode carries the connect result and statusCode the last transactionPrint(12) result. A
                // dialog appears only on a failure: e.g. 1001 and 1105 show nothing, while a
                // resultCode of 1201 shows 1201.
                int pendingResult = peripheralActivity.resultCode;
                if (pendingResult == 0 || 1001 == pendingResult)
                {
                    pendingResult = peripheralActivity.statusCode;
                    if (pendingResult == 0 || 1105 == pendingResult)
                    {
                        return;
                    }
                }

                // pendingResult is the failing resultCode, or otherwise the failing statusCode.
                // The dialog also gets the interface type and port so it can name the connection.
                PrinterStatus.showCSJPOSLibResultDialog(peripheralActivity.activity, pendingResult, peripheralActivity.interfaceType, peripheralActivity.portAddress);
                return;
        }
    }
}
