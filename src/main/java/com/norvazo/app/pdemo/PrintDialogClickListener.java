/*
 * Handles choices in PrintWebActivity's option dialogs, with mode selecting the action. Mode 0
 * maps a text size choice to a WebView zoom, mode 1 switches the WebView between full width and
 * the paper width in dots, and any other mode starts a one-copy print. The print path builds a
 * progress dialog titled by interface type and starts PrintJobRunnable in mode 0 on a new thread,
 * which later dismisses that dialog.
 */
package com.norvazo.app.pdemo;

import android.content.DialogInterface;
import android.view.ViewGroup;

import com.norvazo.app.assist.ProgressBarDialog;

public final class PrintDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final PrintWebActivity activity;

    public PrintDialogClickListener(PrintWebActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {

        PrintWebActivity activity = this.activity;

        switch (mode) {
            case 0:
                // text size
                activity.textSizeIndex = item;
                int size = 100;
                switch (item) {
                    case 0: size =  50; break;
                    case 1: size =  75; break;
                    case 2: size = 100; break;
                    case 3: size = 150; break;
                    case 4: size = 200; break;
                    default: break;
                }
                activity.webView.getSettings().setTextZoom(size);
                dialog.dismiss();
                break;
            case 1:
                // display width
                activity.displayWidthIndex = item;
                ViewGroup.LayoutParams layoutParams = activity.webView.getLayoutParams();
                // Only index 1 uses paperWidthDots as a fixed pixel width, so the page lays out at
                // that width; every other index fills the parent.
                if(activity.displayWidthIndex != 1) layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                else                                layoutParams.width = activity.paperWidthDots;
                activity.webView.setLayoutParams(layoutParams);
                dialog.dismiss();
                break;
            default:
                // perform print
                activity.printCount = 1;
                activity.progressDialog = new ProgressBarDialog(activity);
                // An interface type not listed here leaves the progress dialog without a title.
                switch (activity.interfaceType) {
                    case "USB":
                        activity.progressDialog.setTitle(R.string.usb_label);
                        break;
                    case "Bluetooth":
                    case "Bluetooth (Secure)":
                    case "Bluetooth (Insecure)":
                        activity.progressDialog.setTitle(R.string.bluetooth_label);
                        break;
                    case "Wi-Fi":
                        activity.progressDialog.setTitle(R.string.wifi_label);
                        break;
                    default:
                        break;
                }
                activity.progressDialog.setMessage(activity.getString(R.string.connect_ing));
                activity.progressDialog.show();
                // The job reads interfaceType, portAddress and the bitmaps from the activity, so
                // they must be set before this point.
                activity.connectThread = new Thread(new PrintJobRunnable(activity, 0));
                activity.connectThread.start();
                break;
        }
    }
}
