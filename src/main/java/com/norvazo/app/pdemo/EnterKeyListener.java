/*
 * Lets the Enter key in a text field of a PrintWebActivity submit it. The key press is swallowed,
 * and on release a non-empty field hides the soft keyboard and calls the activity's goToUrl.
 */
package com.norvazo.app.pdemo;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

public final class EnterKeyListener implements View.OnKeyListener {
    public final PrintWebActivity activity;
    public final EditText editText;

    public EnterKeyListener(PrintWebActivity activity, AutoCompleteTextView editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        PrintWebActivity activity = this.activity;
        boolean result = false;
        // Both the down and the up event of Enter return true, so the view does not also handle
        // the key; every other key or action returns false and gets normal handling.
        if (event.getAction() ==  KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            result = true;
        }
        else if (event.getAction() ==  KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            // With an empty field Enter is still consumed but nothing else happens.
            if (editText.length() != 0) {
                InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The two hide requests differ only in their flag: HIDE_NOT_ALWAYS also closes a
                // keyboard that was opened explicitly, which HIDE_IMPLICIT_ONLY leaves open.
                manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                activity.goToUrl();
            }
            result = true;
        }
        return result;
    }
}
