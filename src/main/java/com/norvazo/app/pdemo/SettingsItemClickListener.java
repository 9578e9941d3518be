/*
 * Handles item taps in SettingsActivity's two lists, with mode choosing the list: mode 0 opens a
 * single-choice dialog for paper width, paper type, character set or printer port, and any other
 * mode connects to a tapped discovered device. Each settings dialog opens with the activity's
 * current index selected and passes the choice to a SettingsChoiceListener whose mode names the
 * setting. A device tap takes its address from the same position in discoveredItems, writes it to
 * portAddress and the address field, and then calls startConnecting.
 */
package com.norvazo.app.pdemo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.norvazo.app.assist.Text2RowItem;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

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
                    // Positions 0 to 3 follow the order of the settings list; any other position
                    // does nothing.
                    case 0:  // PAPER_WIDTH_MM
                        AlertDialog.Builder paperWidthBuilder = new AlertDialog.Builder(activity.context);
                        paperWidthBuilder.setTitle(R.string.paper_width_label);
                        // Single choice items
                        paperWidthBuilder.setSingleChoiceItems(Settings.PAPER_WIDTH_MM_LIST, activity.paperWidthIndex, new SettingsChoiceListener(activity, 1));
                        paperWidthBuilder.show();
                        break;

                    case 1:  // PAPER_TYPE
                        AlertDialog.Builder paperTypeBuilder = new AlertDialog.Builder(activity.context);
                        paperTypeBuilder.setTitle(R.string.paper_type_label);
                        // Single choice items
                        paperTypeBuilder.setSingleChoiceItems(activity.paperTypes, activity.paperTypeIndex, new SettingsChoiceListener(activity, 3));
                        paperTypeBuilder.show();
                        break;

                    case 2:  // CHARACTER_SET
                        AlertDialog.Builder characterSetBuilder = new AlertDialog.Builder(activity.context);
                        characterSetBuilder.setTitle(R.string.charcter_set_label);
                        // Single choice items
                        characterSetBuilder.setSingleChoiceItems(Settings.CHARACTER_SET_LIST, activity.characterSetIndex, new SettingsChoiceListener(activity, 2));
                        characterSetBuilder.show();
                        break;

                    case 3:  // PORT
                        AlertDialog.Builder portBuilder = new AlertDialog.Builder(activity.context);
                        portBuilder.setTitle(R.string.printer_port_label);
                        // Single choice items
                        portBuilder.setSingleChoiceItems(activity.printerPorts, activity.portIndex, new SettingsChoiceListener(activity, 0));
                        portBuilder.show();
                        break;

                    default:
                        break;
                }
                break;
            default:
                // select a discovered device
                result = activity.checkInterfaceSupported(activity.context, activity.interfaceType);
                if (result) {
                    int interfaceIndex = -1;
                    // The mapping matches SettingsButtonClickListener; USB gives 4 and an unknown
                    // type stays -1, and both leave available false, so the tap does nothing.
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
                    boolean available = interfaceIndex == 0 || interfaceIndex == 1 || interfaceIndex == 2 || interfaceIndex == 3;
                    ArrayList<Text2RowItem> listItems = activity.discoveredItems;
                    // On Android 12 and above (VERSION_CODES.S), a Bluetooth tap is refused
                    // without the BLUETOOTH_SCAN permission; older versions skip this check.
                    if ((interfaceIndex == 1 || interfaceIndex == 2 || interfaceIndex == 3) &&
                            (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT &&
                                    ContextCompat.checkSelfPermission(activity.context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
                        available = false;
                    }
                    if (available) {
                        // The isDiscovering test applies only to the three Bluetooth types, so a
                        // Bluetooth tap during a running scan is ignored, while a supported Wi-Fi
                        // tap goes straight to connecting.
                        if ((interfaceIndex == 1 || interfaceIndex == 2 || interfaceIndex == 3) && activity.bluetoothAdapter.isDiscovering()) {
                            available = false;
                        }
                    }
                    if (available) {
                        // position indexes discoveredItems, so the list must match the adapter shown.
                        activity.portAddress = listItems.get(position).getText1();
                        // Copying the address into the field keeps it in step with portAddress,
                        // which the typed-address button reads back.
                        activity.addressEditText.setText(activity.portAddress);
                        activity.startConnecting();
                    }
                }
                break;
        }
    }
}
