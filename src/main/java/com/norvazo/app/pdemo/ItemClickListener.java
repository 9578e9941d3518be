/*
 * Routes a list-row tap to a screen or printer action chosen by mode, casting the stored activity
 * to the type the mode expects. The default mode handles SelectFileActivity: a file row opens the
 * configured next screen with the file path, and an archive-icon row opens a file picker. Mode 1
 * handles the image registration menu; a row starts a file selection, a print job or a delete
 * confirmation. Mode 0 handles the peripheral control menu; a row runs a display sample, starts a
 * drawer task or opens scanner monitoring. Data reaches the next step through Intent extras or
 * through fields written on the host before it is called.
 */
package com.norvazo.app.pdemo;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norvazo.app.assist.FileUtil;
import com.norvazo.app.assist.Text2RowItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public final class ItemClickListener implements AdapterView.OnItemClickListener
{
    public final AppCompatActivity activity;
    public final int mode;

    public ItemClickListener(AppCompatActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id)
    {
        AppCompatActivity host = activity;
        switch (mode)
        {
            default:
                // Default mode: the host is a SelectFileActivity, whose rowItems, nextActivity,
                // listPath and titles were set up before the list was shown.
                SelectFileActivity selectFileActivity = (SelectFileActivity)host;
                try
                {
                    // position indexes rowItems directly, so the adapter's rows and rowItems must
                    // stay in the same order.
                    Text2RowItem selItem = selectFileActivity.rowItems.get(position);
                    // Any row whose first icon is not k_menu_archive is treated as a file.
                    // nextActivity is loaded by class name and receives the full path, built from
                    // the app files path for listPath, a separator and the row's first text. It
                    // also gets an empty _KEY_URI, this screen's title, and _FUNCTION and
                    // _NV_KEY_CODE copied from the Intent that started this screen.
                    if (selItem.getIconResource1() != R.drawable.k_menu_archive)
                    {
                        Intent intent = new Intent(selectFileActivity, Class.forName(selectFileActivity.nextActivity));
                        intent.putExtra("_FILE_NAME", FileUtil.getAppFilesPath(selectFileActivity, selectFileActivity.listPath) + File.separator + selItem.getText1());
                        intent.putExtra("_KEY_URI", "");
                        intent.putExtra("_ACTION_BAR_TITLE", selectFileActivity.actionBarTitle);
                        intent.putExtra("_FUNCTION", selectFileActivity.getIntent().getStringExtra("_FUNCTION"));
                        intent.putExtra("_NV_KEY_CODE", selectFileActivity.getIntent().getStringExtra("_NV_KEY_CODE"));

                        selectFileActivity.startActivity(intent);
                    }
                    else
                    {
                        // An archive row instead opens a file picker, but only when nextActivity
                        // is one of three known screens.
                        String nextActivityClassName = selectFileActivity.nextActivity;
                        int nIndex = -1;

                        // A string switch: the hash picks a case and equals() confirms it, so a
                        // different name with the same hash leaves nIndex at -1. The three known
                        // names map to 0, 1 and 2.
                        switch (nextActivityClassName.hashCode())
                        {
                            case -1533363387:
                                if (nextActivityClassName.equals("com.norvazo.app.pdemo.SendFileActivity"))
                                {
                                    nIndex = 2;
                                }
                                break;

                            case -1059450289:
                                if (nextActivityClassName.equals("com.norvazo.app.pdemo.PrintImageActivity"))
                                {
                                    nIndex = 1;
                                }
                                break;

                            case 406279671:
                                if (nextActivityClassName.equals("com.norvazo.app.pdemo.PrintTextActivity"))
                                {
                                    nIndex = 0;
                                }
                                break;
                        }

                        // The three known targets all call openFilePicker with the screen's
                        // mimeType. Any other nextActivity leaves the tap without effect.
                        switch (nIndex)
                        {
                            case 0:
                            case 1:
                            case 2:
                                String mimeType = selectFileActivity.mimeType;
                                selectFileActivity.openFilePicker(mimeType);
                                return;

                            default:
                                return;
                        }
                    }
                }
                catch (ClassNotFoundException e)
                {
                    // Class.forName throws when nextActivity names no loadable class. The error is
                    // only logged, and no screen opens.
                    String message = e.getMessage() + " - " + e.getCause();
                    Log.e(SelectFileActivity.className, message);
                }
                return;

            // Mode 1: image registration menu. The position is stored first because the title
            // lookup below reads menuItems at selectedItemIndex.
            case 1:
                RegistImageMenuActivity registActivity = (RegistImageMenuActivity)host;
                registActivity.selectedItemIndex = position;

                Intent intent = null;
                String nvKeyCode = "";

                // Positions 1 and 2 open the file list over the image folder, with
                // PrintImageActivity as the next screen. They differ only in _NV_KEY_CODE, "01" or
                // "02", which SelectFileActivity passes on. Unlisted positions do nothing.
                switch (position)
                {
                    // Rows 4 and 5 open no picker; they start startPrintThread with
                    // imageNumber 1 or 2.
                    case 5:
                        registActivity.printCount = 1;
                        registActivity.imageNumber = 0x02;
                        registActivity.startPrintThread();
                        return;

                    case 1:
                        intent = new Intent(registActivity.activity, SelectFileActivity.class);
                        intent.putExtra("_LIST_PATH", "CITIZEN/Image");
                        intent.putExtra("_FILE_TYPE", SelectFileActivity.FileType.IMAGE.name());
                        intent.putExtra("_NEXT_ACTIVITY", PrintImageActivity.class.getName());
                        // selectedItemIndex equals position here, so the title is the tapped row's
                        // first text.
                        intent.putExtra("_ACTION_BAR_TITLE", registActivity.menuItems.get(registActivity.selectedItemIndex).getText1());
                        intent.putExtra("_FUNCTION", registActivity.getString(R.string.regist_button));
                        nvKeyCode = "01";
                        break;

                    case 2:
                        intent = new Intent(registActivity.activity, SelectFileActivity.class);
                        intent.putExtra("_LIST_PATH", "CITIZEN/Image");
                        intent.putExtra("_FILE_TYPE", SelectFileActivity.FileType.IMAGE.name());
                        intent.putExtra("_NEXT_ACTIVITY", PrintImageActivity.class.getName());
                        intent.putExtra("_ACTION_BAR_TITLE", registActivity.menuItems.get(registActivity.selectedItemIndex).getText1());
                        intent.putExtra("_FUNCTION", registActivity.getString(R.string.regist_button));
                        nvKeyCode = "02";
                        break;

                    case 4:
                        registActivity.printCount = 1;
                        registActivity.imageNumber = 0x01;
                        registActivity.startPrintThread();
                        return;

                    // Position 7 asks for confirmation in a dialog titled with the tapped row's
                    // text2row_Text01 text. Cancel has a null listener, so it only closes the
                    // dialog.
                    case 7:
                        TextView text = (TextView)view.findViewById(R.id.text2row_Text01);
                        AlertDialog.Builder builder = new AlertDialog.Builder(registActivity.activity);

                        // Set the dialog title
                        builder.setIcon(android.R.drawable.ic_menu_info_details);
                        builder.setTitle(text.getText());

                        // Set the dialog MESSAGE
                        String questionDeleteText = registActivity.getString(R.string.question_delete);
                        builder.setMessage(questionDeleteText);
                        String okLabel = registActivity.getString(android.R.string.ok);

                        // Pressing OK runs ActionClickListener mode 1 on this activity.
                        ActionClickListener okClickListener = new ActionClickListener(registActivity, 1);
                        builder.setPositiveButton(okLabel, okClickListener);

                        String cancelLabel = registActivity.getString(android.R.string.cancel);
                        builder.setNegativeButton(cancelLabel, null);

                        builder.show();
                        return;

                    default:
                        return;
                }
                // Only positions 1 and 2 reach this point, so intent is always set here.
                intent.putExtra("_NV_KEY_CODE", nvKeyCode);
                registActivity.startActivity(intent);
                return;

            case 2:
                SelectBookmarkActivity bookmarkActivity = (SelectBookmarkActivity)host;
                throw null;

            // Mode 0: peripheral control menu. selectedPosition holds the clicked row, and
            // repeatCount = 1 sets how many times TaskRunnable mode 0 runs its command loop.
            case 0:
                PeripheralControlMenuActivity peripheralActivity = (PeripheralControlMenuActivity)host;
                peripheralActivity.selectedPosition = position;
                peripheralActivity.repeatCount = 1;

                String text1 = peripheralActivity.menuItems.get(peripheralActivity.selectedPosition).getText1();
                String text2 = peripheralActivity.menuItems.get(peripheralActivity.selectedPosition).getText2();

                PeripheralControlMenuActivity.PrinterFunction printFunction = null;

                // Positions 1 and 2 call executeFunction directly, position 4 opens
                // ScannerMonitoringActivity, and positions 0, 3, 5 and any above 8 do nothing.
                switch (peripheralActivity.selectedPosition)
                {
                    case 1:
                        peripheralActivity.executeFunction(PeripheralControlMenuActivity.PrinterFunction.DisplaySample1);
                        break;

                    case 2:
                        peripheralActivity.executeFunction(PeripheralControlMenuActivity.PrinterFunction.DisplaySample2);
                        break;

                    // Rows 6 to 8 share one startTask call through fall-through: 8 keeps
                    // GetDrawerStatus, 7 sets OpenDrawer2 and 6 sets OpenDrawer1. The guards stop
                    // a later case from overwriting an earlier choice.
                    case 8:
                        printFunction = PeripheralControlMenuActivity.PrinterFunction.GetDrawerStatus;
                        // [ FALL THROUGH ]
                    case 7:
                        if (PeripheralControlMenuActivity.PrinterFunction.GetDrawerStatus != printFunction)
                        {
                            printFunction = PeripheralControlMenuActivity.PrinterFunction.OpenDrawer2;
                        }
                        // [ FALL THROUGH ]
                    case 6:
                        if ((null == printFunction) && (6 == peripheralActivity.selectedPosition))
                        {
                            printFunction = PeripheralControlMenuActivity.PrinterFunction.OpenDrawer1;
                        }

                        // Rows 6 to 8 always reach this call with a non-null function: 8 gives
                        // GetDrawerStatus, 7 gives OpenDrawer2 and 6 gives OpenDrawer1.
                        peripheralActivity.startTask(printFunction);
                        break;

                    case 4:
                        Intent scannerIntent = new Intent(peripheralActivity.activity, ScannerMonitoringActivity.class);
                        peripheralActivity.startActivity(scannerIntent);
                        break;

                    default:
                        break;
                }
                return;
        }
    }
}
