/*
 * Pressing the dialog button this listener is attached to asks MainActivity's user for the stored
 * permissions through RuntimePermissionUtils, using request code 1234.
 */
package com.norvazo.app.pdemo;

import android.content.DialogInterface;

import com.norvazo.app.assist.RuntimePermissionUtils;

public final class PermissionDialogListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    public final String[] permissions;

    public PermissionDialogListener(MainActivity activity, String[] permissions)
    {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        MainActivity mainActivity = activity;
        RuntimePermissionUtils.requestPermissions(mainActivity, permissions, 1234);
    }
}
