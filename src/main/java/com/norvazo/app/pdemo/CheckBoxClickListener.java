/*
 * Keeps one boolean flag of PrintSampleActivity in step with a check box. Mode 0 writes sendInit
 * and any other mode writes extraFeed, both taken from isChecked(). Clicks and checked-state
 * changes both end in onClick.
 */
package com.norvazo.app.pdemo;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class CheckBoxClickListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final PrintSampleActivity activity;
    public CheckBoxClickListener(PrintSampleActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }
    /** Follows every change of the box, also one made in code, as a click does. */
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        onClick(button);
    }
    @Override
    public final void onClick(View view) {
        switch(this.mode) {
            case 0: {
                activity.getClass();
                // The view is cast to CheckBox, so the listener may only be attached to check
                // boxes.
                activity.sendInit = ((CheckBox)view).isChecked();
                return;
            }
            default: {
                activity.getClass();
                activity.extraFeed = ((CheckBox)view).isChecked();
            }
        }
    }
}
