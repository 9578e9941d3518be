package com.norvazo.app.assist;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Runnable that updates the text on a ProgressBarDialog. It sets views directly, so it has to be
 * run on the UI thread.
 */
public final class ProgressTextSetter implements java.lang.Runnable {
    public final int mode;
    public final ProgressBarDialog dialog;
    public final java.lang.CharSequence text;

    public ProgressTextSetter(ProgressBarDialog dialog, java.lang.CharSequence text, int mode) {
        super();
        this.mode = mode;
        this.dialog = dialog;
        this.text = text;
    }

    // Mode 0 updates the message; any other mode updates the title, which is hidden when empty.
    @Override
    public final void run() {
        switch(this.mode) {
            case 0: {
                this.dialog.messageView.setText(this.text);
                return;
            }
            default: {
                AppCompatTextView textView = this.dialog.titleView;
                textView.setText(this.text);
                // A null or empty title is GONE, so it takes up no space.
                textView.setVisibility((TextUtils.isEmpty(this.text)) ? View.GONE : View.VISIBLE);
                return;
            }
        }
    }
}
