/*
 * Handles the two buttons of SettingsActivity, with mode choosing the action: mode 0 connects to
 * the address typed into the address field, and any other mode starts a device search for the
 * current interface type. A search clears the discovered device list, rebinds the list view to a
 * new adapter, disables buttons through updateButtonStates, shows a progress dialog and runs Wi-Fi
 * or Bluetooth discovery on a new thread kept in searchThread.
 */
package com.norvazo.app.pdemo;

import android.view.View;

import com.norvazo.app.assist.ProgressBarDialog;
import com.norvazo.app.assist.Text2RowAdapter;
import com.norvazo.app.assist.Text2RowItem;

import java.util.ArrayList;

public final class SettingsButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final SettingsActivity activity;
    public SettingsButtonClickListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity activity = this.activity;
        int interfaceIndex = -1;
        boolean result;
        ArrayList<Text2RowItem> listItems;
        switch (mode) {
            case 0:
                // apply the entered address
                result = activity.checkInterfaceSupported(activity.context, activity.interfaceType);
                // Nothing happens when checkInterfaceSupported returns false; otherwise the typed
                // text becomes portAddress and selectedMode is set to the string 01 before
                // connecting.
                if (result) {
                    activity.selectedMode = "01";
                    activity.portAddress = activity.addressEditText.getText().toString();
                    activity.startConnecting();
                }
                break;
            default:
                // Search
                String interfaceStr = activity.interfaceType;
                // The interface string is mapped to an index; USB maps to 4 and an unknown string
                // keeps -1, and neither has a case below, so a search does nothing for them.
                switch (interfaceStr) {
                    case "Wi-Fi": interfaceIndex = 0; break;
                    case "Bluetooth": interfaceIndex = 1; break;
                    case "Bluetooth (Secure)": interfaceIndex = 2; break;
                    case "Bluetooth (Insecure)": interfaceIndex = 3; break;
                    case "USB": interfaceIndex = 4; break;
                    default: break;
                }
                listItems = activity.discoveredItems;
                switch (interfaceIndex) {
                    case 0:
                        // The list is cleared before the new adapter wraps it, so the view starts
                        // empty and item clicks, which index discoveredItems, match what is shown.
                        listItems.clear();
                        activity.btAdapter = new Text2RowAdapter(activity.context, R.layout.text_2_row, listItems);
                        activity.btListView.setAdapter(activity.btAdapter);
                        activity.updateButtonStates(activity.interfaceType, false);
                        activity.progressDialog = new ProgressBarDialog(activity);
                        activity.progressDialog.setTitle(R.string.wifi_label);
                        activity.progressDialog.setMessage(activity.getString(R.string.search_ing));
                        activity.progressDialog.show();
                        // NetDiscoveryRunnable is an inner class of SettingsActivity, so it is
                        // created through the activity instance with activity.new.
                        activity.searchThread = new Thread(activity.new NetDiscoveryRunnable());
                        activity.searchThread.start();
                        break;
                    // All three Bluetooth variants run the same discovery, with the same dialog
                    // title.
                    case 1:
                    case 2:
                    case 3:
                        listItems.clear();
                        activity.btAdapter = new Text2RowAdapter(activity.context, R.layout.text_2_row, listItems);
                        activity.btListView.setAdapter(activity.btAdapter);
                        activity.updateButtonStates(activity.interfaceType, false);
                        activity.progressDialog = new ProgressBarDialog(activity);
                        activity.progressDialog.setTitle(R.string.bluetooth_label);
                        activity.progressDialog.setMessage(activity.getString(R.string.search_ing));
                        activity.progressDialog.show();
                        activity.searchThread = new Thread(activity.new BluetoothDiscoveryRunnable());
                        activity.searchThread.start();
                        break;
                }
                break;
        }
    }
}
