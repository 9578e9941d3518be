package com.norvazo.app.pdemo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import d.r_2;

/**
 * Dialog button handler; mode picks the host activity type and the action, so host must match the
 * mode or the cast throws.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener
{
    public final r_2 activity;
    public final int mode;

    public ActionClickListener(r_2 activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        r_2 host = activity;
        switch (mode)
        {
            // Modes other than 0 and 1 close ScannerMonitoringActivity.
            default:
                Activity scannerActivity = (ScannerMonitoringActivity)host;
                int none = ScannerMonitoringActivity.NONE;
                scannerActivity.finish();
                return;

            // Mode 1 is the OK button of the delete confirmation built in ItemClickListener;
            // pendingAction 0 with itemCount 1 selects that work for startConnecting.
            case 1:
                RegistImageMenuActivity registActivity = (RegistImageMenuActivity)host;
                registActivity.itemCount = 1;
                registActivity.pendingAction = 0;
                registActivity.startConnecting();
                return;

            case 0:
                MainActivity mainActivity = (MainActivity)host;
                String folder = MainActivity._FOLDER_CITIZEN_;
                // Mode 0 opens this app's page in the system settings, where permissions can be
                // granted by hand.
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", mainActivity.getPackageName(), null));
                mainActivity.startActivity(intent);
                return;
        }
    }
}
