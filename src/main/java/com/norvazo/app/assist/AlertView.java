/*
 * Builds and shows modal AlertDialogs with an optional icon, title, scrollable message, an OK
 * button and an optional Cancel button. Every overload ends in the six-argument String variant,
 * and the resource-id variant first turns its ids into strings. showAlert, showError and
 * showWarning only choose the title text. Failures while resolving strings or showing the dialog
 * are logged under the "AlertView" tag instead of being thrown.
 */
package com.norvazo.app.assist;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CheckedTextView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.widget.TextViewCompat;

public class AlertView {
    public static void show(Context context, int iconId, int titleId, int messageId) {
        show(context, iconId, titleId, messageId, null, false);
    }

    public static void showAlert(Context context, String message) {
        show(context, "Alert", message);
    }

    public static void showError(Context context, String message) {
        show(context, "Error", message);
    }

    public static void showWarning(Context context, String message) {
        show(context, "Warning", message);
    }

    public static void show(Context context, int iconId, int titleId, int messageId, DialogInterface.OnClickListener onClickListener, boolean showCancel) {
        try {
            // An id of 0 means no title. A non-zero id that is not found makes getString throw;
            // the catch below logs both ids, and no dialog is shown.
            String string = titleId != 0 ? context.getString(titleId) : null;
            // If there is an icon but the title is empty, a single space is used so that the later
            // isEmpty check passes and setTitle is still called. Without an icon, an empty or null
            // title is kept and no title is set.
            String title = (!TextUtils.isEmpty(string) || iconId == 0) ? string : " ";
            String message = messageId != 0 ? context.getString(messageId) : null;
            show(context, iconId, title, message, onClickListener, showCancel);
        } catch (Exception e) {
            Log.e("AlertView", e.getMessage() + "\nTitle:[" + titleId + "]\nMessage:[" + messageId + "]");
        }
    }

    public static void show(Context context, int iconId, String title, String message) {
        show(context, iconId, title, message, null, false);
    }

    public static void show(Context context, int iconId, String title, String message, DialogInterface.OnClickListener onClickListener, boolean showCancel) {
        if (context == null) {
            return;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Only positive ids are set as the icon; 0 and negative values give no icon.
            if (iconId > 0) {
                builder.setIcon(iconId);
            }
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            ScrollView scrollView = new ScrollView(context);
            // The text view is added even when the message is empty, so the content area is then
            // blank and has no padding. The padding values are raw pixels.
            CheckedTextView checkedTextView = new CheckedTextView(context);
            if (!TextUtils.isEmpty(message)) {
                checkedTextView.setLineSpacing(0.0f, 1.2f);
                checkedTextView.setPadding(48, 48, 32, 16);
                checkedTextView.setText(message);
                TextViewCompat.setTextAppearance(checkedTextView, android.R.style.TextAppearance_Medium);
            }
            scrollView.addView(checkedTextView);
            builder.setView(scrollView);
            // Back presses and outside touches do not dismiss the dialog; only its buttons do.
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, onClickListener);
            if (showCancel) {
                // A null listener means Cancel only dismisses the dialog.
                builder.setNegativeButton(android.R.string.cancel, null);
            }
            builder.create().show();
        } catch (Exception e) {
            Log.e("AlertView", e.getMessage() + "\nTitle:[" + title + "]\nMessage:[" + message + "]");
        }
    }

    public static void show(Context context, String title, String message) {
        show(context, 0, title, message);
    }
}
