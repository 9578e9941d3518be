package com.norvazo.app.pdemo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.k_2;

import com.norvazo.app.assist.Text2RowItem;

import java.util.ArrayList;

import compat.ContextPermissions;

/**
 * Mode 0 opens a choice dialog for the tapped settings row; any other mode takes a tapped
 * discovered device as the port address.
 */
public final class SettingsItemClickListener implements AdapterView.OnItemClickListener {

    public final int mode;
    public final SettingsActivity activity;
    public SettingsItemClickListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        boolean result;
        SettingsActivity activity = this.activity;
        switch (mode) {
            case 0:
                switch (position) {
                    case 0:  // PAPER_WIDTH_MM
                        // k_2 is used here as a dialog builder: m sets the title, l the single
                        // choice list, and n shows it.
                        k_2 builder_0 = new k_2(activity.context);
                        builder_0.m(R.string.paper_width_label);
                        // Single choice items
                        builder_0.l(Settings.PAPER_WIDTH_MM_LIST, activity.paperWidthIndex, new SettingsChoiceListener(activity, 1));
                        builder_0.n();
                        break;

                    case 1:  // PAPER_TYPE
                        k_2 builder_1 = new k_2(activity.context);
                        builder_1.m(R.string.paper_type_label);
                        // Single choice items
                        builder_1.l(activity.paperTypeList, activity.paperTypeIndex, new SettingsChoiceListener(activity, 3));
                        builder_1.n();
                        break;

                    case 2:  // CHARACTER_SET
                        k_2 builder_2 = new k_2(activity.context);
                        builder_2.m(R.string.charcter_set_label);
                        // Single choice items
                        builder_2.l(Settings.CHARACTER_SET_LIST, activity.characterSetIndex, new SettingsChoiceListener(activity, 2));
                        builder_2.n();
                        break;

                    case 3:  // PORT
                        k_2 builder_3 = new k_2(activity.context);
                        builder_3.m(R.string.printer_port_label);
                        // Single choice items
                        builder_3.l(activity.portList, activity.portIndex, new SettingsChoiceListener(activity, 0));
                        builder_3.n();
                        break;

                    default:
                        break;
                }
                break;
            default:
                // select a discovered device
                result = activity.checkPermission(activity.context, activity.interfaceType);
                if (result) {
                    int interfaceIndex = -1;
                    switch (activity.interfaceType) {
                        case "Wi-Fi":
                            interfaceIndex = 0;
                            break;
                        case "Bluetooth":
                            interfaceIndex = 1;
                            break;
                        case "Bluetooth (Secure)":
                            interfaceIndex = 2;
                            break;
                        case "Bluetooth (Insecure)":
                            interfaceIndex = 3;
                            break;
                        case "USB":
                            interfaceIndex = 4;
                            break;
                    }
                    // USB (4) and unknown interfaces (-1) never accept a list tap.
                    boolean available = interfaceIndex == 0 || interfaceIndex == 1 || interfaceIndex == 2 || interfaceIndex == 3;
                    ArrayList<Text2RowItem> listItems = activity.deviceItems;
                    // On Android 12 and later, Bluetooth picks also need BLUETOOTH_SCAN
                    // permission.
                    if ((interfaceIndex == 1 || interfaceIndex == 2 || interfaceIndex == 3) &&
                            (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT &&
                                    ContextPermissions.checkPermission(activity.context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
                        available = false;
                    }
                    if (available) {
                        // Taps are ignored while Bluetooth discovery is running, since the list
                        // may still be changing.
                        if ((interfaceIndex == 1 || interfaceIndex == 2 || interfaceIndex == 3) && activity.bluetoothAdapter.isDiscovering()) {
                            available = false;
                        }
                    }
                    if (available) {
                        // position indexes deviceItems, so the list must match the adapter shown.
                        activity.portAddress = listItems.get(position).getText1();
                        activity.addressText.setText(activity.portAddress);
                        activity.applySettings();
                    }
                }
                break;
        }
    }
}
