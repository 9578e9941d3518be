/*
 * Handles two kinds of click on the web-print screen, picked by actionId. Id 0 draws the WebView's
 * whole content into a bitmap. From it, it makes printBitmap by cropping to the paper width and
 * previewBitmap by scaling to that width. It then shows a dialog with a two-option radio group,
 * the preview image, and print and cancel buttons. Any other id hides the soft keyboard and then
 * either loads the URL or stops loading. The preview state lives in activity fields, and the radio
 * and print-button listeners are each given the activity.
 */
package com.norvazo.app.pdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.norvazo.app.assist.AlertView;

public final class PrintWebClickListener implements View.OnClickListener {
  public final PrintWebActivity activity;
  public final int actionId;

  public PrintWebClickListener(PrintWebActivity owner, int actionId) {
    this.actionId = actionId;
    this.activity = owner;
  }

  @Override
  public final void onClick(View view) {
    switch(actionId) {
      // Written first but reached for any actionId other than 0.
      default:
        InputMethodManager imm = (InputMethodManager) activity.
            getSystemService(Context.INPUT_METHOD_SERVICE);
        // The two flags cover different cases: HIDE_IMPLICIT_ONLY hides only a keyboard shown
        // implicitly, and HIDE_NOT_ALWAYS hides it unless it was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // printButton's enabled state picks the action: enabled loads the URL, disabled stops the
        // current load.
        if (activity.printButton.isEnabled()) {
          activity.goToUrl();
        } else {
          activity.webView.stopLoading();
        }
        break;

      case 0:
        // Disabled while the preview is built and enabled again at the end of this case, whether
        // or not the capture worked.
        activity.printButton.setEnabled(false);
        // Bitmaps from an earlier preview are recycled and cleared first, so each capture starts
        // without them.
        if (null != activity.previewBitmap) {
          activity.previewBitmap.recycle();
          activity.previewBitmap = null;
        }
        if (null != activity.printBitmap) {
          activity.printBitmap.recycle();
          activity.printBitmap = null;
        }

        Bitmap bitmap = null;
        WebView webView = activity.webView;

        float scale = webView.getScale();
        final int viewportW = webView.getWidth();
        // Full content height in view pixels, rounded to nearest: a content height of 333 at scale
        // 1.5 gives 499.5 + 0.5, so 500.
        int viewportH = (int) (webView.getContentHeight() * scale + 0.5);

        try {
          // A zero width or height makes createBitmap throw, and a very tall page can run out of
          // memory; both land in the catch, which logs, alerts and leaves bitmap null.
          bitmap = Bitmap.createBitmap(viewportW, viewportH, Bitmap.Config.RGB_565);
          Canvas canvas = new Canvas(bitmap);
          webView.draw(canvas);
        } catch (Exception | OutOfMemoryError e) {
          String error = e.getMessage() + " - " + e.getCause();
          Log.e(PrintWebActivity.LOG_TAG, error);
          bitmap = null; // handle the null below
          AlertView.showAlert(activity.activity, activity.getString(R.string.web_preview_alert));
        }

        if (null != bitmap) {
          // Create destination version of bitmap
          int tempW = bitmap.getWidth();
          int tempH = bitmap.getHeight();
          // Width is capped at paperWidthDots: a 1080-pixel capture on 576-dot paper gives targetW
          // 576, and printBitmap is then the left 576 columns at full height, not scaled.
          int targetW = (tempW > activity.paperWidthDots) ? activity.paperWidthDots : tempW;
          activity.printBitmap = Bitmap.createBitmap(bitmap, 0, 0, targetW, tempH, null, false);

          // Create and set preview bitmap
          float ratio = (float) targetW / (float) bitmap.getWidth();
          int targetH = (int) ((float) tempH * ratio);
          if (targetW != bitmap.getWidth())
            targetH = (int) ((float) targetW / bitmap.getWidth() * tempH);
          activity.previewBitmap = Bitmap.createScaledBitmap(bitmap, targetW, targetH, false);
          // recycle the originally created bitmap
          bitmap.recycle();

          LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          LinearLayout containerLayout = new LinearLayout(activity);
          containerLayout.setOrientation(LinearLayout.VERTICAL);
          containerLayout.setLayoutParams(layoutParams);
          containerLayout.setBackgroundResource(R.color.grey_100);
          RadioButton option1 = new RadioButton(activity);
          RadioButton option2 = new RadioButton(activity);
          String[] optionSet = activity.getResources().getStringArray(R.array.print_sizes);

          option1.setId(0);
          option2.setId(1);
          option1.setText(optionSet[0]);
          option2.setText(optionSet[1]);
          option1.setPadding(option1.getPaddingLeft() + 10, 0, 0, 0);
          option2.setPadding(option2.getPaddingLeft() + 10, 0, 0, 0);
          option1.setLayoutParams(layoutParams);
          option2.setLayoutParams(layoutParams);
          RadioGroup optionGroup = new RadioGroup(activity);
          optionGroup.addView(option1);
          optionGroup.addView(option2);
          optionGroup.check(0);
          // layoutParams is one object shared by the container, both options and the group, so
          // these margins apply to all of them.
          layoutParams.setMargins(10, 10, 10, 10);

          optionGroup.setLayoutParams(layoutParams);
          containerLayout.addView(optionGroup);
          activity.previewImage = new ImageView(activity);
          // Option 0 is checked just above, so this always starts in the cropped view with
          // fitToPaperWidth set to false; later changes go through the listener.
          if (optionGroup.getCheckedRadioButtonId() == 0) {
            activity.fitToPaperWidth = false;
            activity.previewImage.setImageBitmap(activity.printBitmap);
          } else {
            activity.fitToPaperWidth = true;
            activity.previewImage.setImageBitmap(activity.previewBitmap);
          }
          // Zero height with weight 1 lets the image take the container's leftover vertical space.
          LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, 0);
          imageLayout.setMargins(10, 4, 10, 4);
          imageLayout.weight = 1;
          imageLayout.gravity = Gravity.CENTER;
          activity.previewImage.setLayoutParams(imageLayout);
          activity.previewImage.setContentDescription("Preview Image");
          activity.previewImage.setAdjustViewBounds(true);
          activity.previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
          activity.previewImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
          containerLayout.addView(activity.previewImage);
          // Attached after check(0), so the initial selection does not fire the listener.
          optionGroup.setOnCheckedChangeListener(new PrintOptionChangeListener(activity, 1));

          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
          dialogBuilder.setTitle(R.string.dialog_title_print_preview);
          dialogBuilder.setView(containerLayout);
          dialogBuilder.setPositiveButton(R.string.print_button, new PrintDialogClickListener(activity, 2));
          DismissDialogListener dismissListener = new DismissDialogListener();
          dialogBuilder.setNegativeButton(android.R.string.cancel, dismissListener);
          dialogBuilder.show();
        }
        // Runs on the failure path too, so a failed capture leaves the button usable.
        activity.printButton.setEnabled(true);
        break;
    } // end switch statement
  }
} // end class
