/*
 * Closes whichever dialog it is attached to when any of its buttons is clicked, no matter which
 * button it was.
 */
package com.norvazo.app.pdemo;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
