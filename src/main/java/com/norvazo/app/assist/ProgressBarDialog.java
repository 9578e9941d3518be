/*
 * Wraps a non-cancelable AlertDialog built from the progress layout, with its title view hidden at
 * first. Message, title, show and dismiss calls are each posted through runOnUiThread, and string
 * resources are resolved against the dialog's context.
 */
package com.norvazo.app.assist;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.app.AlertDialog;

import com.norvazo.app.pdemo.R;

import androidx.appcompat.app.AppCompatActivity;

public class ProgressBarDialog extends AppCompatActivity {

    public final Context context;

    public final AppCompatTextView titleView;

    public final AppCompatTextView messageView;

    public final AlertDialog dialog;

    public ProgressBarDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = View.inflate(context, R.layout.layout_progress_bar_dialog, null);

        builder.setView(view);

        dialog = builder.create();

        // Neither back nor a touch outside closes the dialog, so dismiss must be called to remove
        // it.
        dialog.setCancelable(false);

        dialog.setCanceledOnTouchOutside(false);

        this.context = dialog.getContext();

        titleView = view.findViewById(R.id.progressBarDialogTitle);

        // Hidden here; setTitle changes only the text, not this visibility.
        titleView.setVisibility(View.GONE);

        messageView = view.findViewById(R.id.progressBarDialogMessage);
    }

    public void setMessage(int resId) {

        // getString gives plain text, while setTitle below uses getText, which keeps styled spans.
        String message = this.context.getString(resId);

        this.setMessage(message);
    }

    @Override
    public void setTitle(int resId) {

        CharSequence title = this.context.getText(resId);

        this.setTitle(title);
    }

    public void setMessage(CharSequence message) {

        Runnable updater = () -> messageView.setText(message);

        this.runOnUiThread(updater);
    }

    @Override
    public void setTitle(CharSequence title) {

        Runnable updater = () -> titleView.setText(title);

        this.runOnUiThread(updater);
    }

    public void dismiss() {

        this.runOnUiThread(() -> {

            ProgressBarDialog.this.dialog.dismiss();
        });
    }

    public void show() {

        this.runOnUiThread(dialog::show);
    }
}
