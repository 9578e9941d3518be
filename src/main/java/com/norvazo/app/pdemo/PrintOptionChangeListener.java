/*
 * Applies a radio group choice to one of two screens picked by mode. Mode 0 records the chosen
 * RadioButton on PrintSampleActivity; any other mode switches PrintWebActivity's preview between
 * its two bitmaps and sets fitToPaperWidth to match. The activity must be of the type the mode
 * casts to, or a ClassCastException is thrown.
 */
package com.norvazo.app.pdemo;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

public final class PrintOptionChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final int mode;
    public final AppCompatActivity activity;
    public PrintOptionChangeListener(AppCompatActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkId) {
        switch(this.mode) {
            case 0: {
                PrintSampleActivity sampleActivity = (PrintSampleActivity)this.activity;
                // When the group is cleared Android passes -1, which findViewById resolves to
                // null, so selectedRadio may become null.
                sampleActivity.selectedRadio = (RadioButton)sampleActivity.findViewById(checkId);
                return;
            }
            default: {
                PrintWebActivity webActivity = (PrintWebActivity)this.activity;
                // Only a checked id of exactly 0 shows printBitmap and clears fitToPaperWidth; any other
                // id shows previewBitmap and sets fitToPaperWidth.
                if(checkId == 0) {
                    webActivity.fitToPaperWidth = false;
                    webActivity.previewImage.setImageBitmap(webActivity.printBitmap);
                    return;
                }
                webActivity.fitToPaperWidth = true;
                webActivity.previewImage.setImageBitmap(webActivity.previewBitmap);
            }
        }
    }
}
