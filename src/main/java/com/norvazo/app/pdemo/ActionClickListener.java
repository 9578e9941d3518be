/*
 * Handles a dialog button press for one of three host activities, chosen by the mode number given
 * at construction. The stored activity is cast to the type that mode expects, so a mismatched
 * pairing fails with ClassCastException only when the button is pressed. Mode 0 opens the system
 * app-details settings page, mode 1 starts a print job on the registration screen, and any other
 * mode closes the scanner monitoring screen.
 */
package com.norvazo.app.pdemo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

public final class ActionClickListener implements DialogInterface.OnClickListener
{
    public final AppCompatActivity activity;
    public final int mode;

    public ActionClickListener(AppCompatActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        AppCompatActivity host = activity;
        switch (mode)
        {
            default:
                Activity scannerActivity = (ScannerMonitoringActivity)host;
                scannerActivity.finish();
                return;

            // Mode 1 is the OK button of the delete confirmation built in ItemClickListener;
            // imageNumber 0 with printCount 1 selects that work for startPrintThread.
            case 1:
                RegistImageMenuActivity registActivity = (RegistImageMenuActivity)host;
                registActivity.printCount = 1;
                registActivity.imageNumber = 0;
                registActivity.startPrintThread();
                return;

            case 0:
                MainActivity mainActivity = (MainActivity)host;
                // The package URI built from getPackageName() makes the settings screen open on
                // this app's own details page.
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", mainActivity.getPackageName(), null));
                mainActivity.startActivity(intent);
                return;
        }
    }
}
