/*
 * Mirrors each toggle of a multi-choice dialog into the caller's checkedItems array, kept by
 * reference, so the caller reads the final choices from its own array.
 */
package com.norvazo.app.pdemo;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{
    public final boolean[] checkedItems;

    public MultiChoiceListener(boolean[] checkedItems)
    {
        this.checkedItems = checkedItems;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
        checkedItems[which] = isChecked;
    }
}
