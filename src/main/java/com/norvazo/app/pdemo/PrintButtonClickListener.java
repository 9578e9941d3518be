/*
 * Starts a print job from a button press on one of five screens. Each mode casts the activity,
 * disables the button and sets the copy count. It then builds a ProgressBarDialog titled from the
 * activity's interfaceType, shows it with a connecting message, starts a new Thread running that
 * screen's task with task mode 0, and re-enables the button. In PrintImageTask and
 * PrintQrCodeTask, the task itself later dismisses the dialog and reports the result by posting
 * its mode 1 back to the main thread. Modes 1 to 3 also hide the soft keyboard first.
 */
package com.norvazo.app.pdemo;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.norvazo.app.assist.ProgressBarDialog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Click handler shared by several print screens; mode picks which activity the AppCompatActivity is cast to, so
 * mode and activity type must match or the cast throws ClassCastException.
 */
public final class PrintButtonClickListener implements View.OnClickListener {
    /**
     * Screen that receives the settings; its real type must be the one the mode casts to.
     */
    public final AppCompatActivity activity;
    /**
     * The pressed button, disabled while the job is set up and enabled again once the worker
     * thread has started.
     */
    public final Button button;
    /**
     * 0 image, 1 QR code, 2 sample, 3 text; any other value sends a file.
     */
    public final int mode;
    public PrintButtonClickListener(AppCompatActivity activity, Button button, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.button = button;
    }
    @Override
    public final void onClick(View view) {
        switch(this.mode) {
            // Mode 0 does not hide the soft keyboard, unlike modes 1 to 3.
            case 0:
                PrintImageActivity imageActivity = (PrintImageActivity)this.activity;
                imageActivity.getClass();
                this.button.setEnabled(false);
                // The image task prints printCount copies, so 1 means one copy per click.
                imageActivity.printCount = 1;
                // A fresh dialog is created on every press and stored on the activity, where the
                // task later dismisses it through the same field.
                imageActivity.progressDialog = new ProgressBarDialog(imageActivity);
                // A string switch on interfaceType: a value matching none of the five labels
                // leaves the dialog without a title, and a null value throws NullPointerException.
                switch(imageActivity.interfaceType) {
                    case "Bluetooth":
                    case "Bluetooth (Insecure)":
                    case "Bluetooth (Secure)":
                        imageActivity.progressDialog.setTitle(R.string.bluetooth_label);
                        break;
                    case "USB":
                        imageActivity.progressDialog.setTitle(R.string.usb_label);
                        break;
                    case "Wi-Fi":
                        imageActivity.progressDialog.setTitle(R.string.wifi_label);
                        break;
                }
                imageActivity.progressDialog.setMessage(imageActivity.getString(R.string.connect_ing));
                imageActivity.progressDialog.show();
                // PrintImageTask mode 0 does the connecting and printing off the main thread and
                // then posts mode 1 to close the dialog and show any error.
                imageActivity.worker = new Thread(new PrintImageTask(imageActivity, 0));
                imageActivity.worker.start();
                // The button comes back as soon as the thread starts, not when printing ends; a
                // second press starts another thread and overwrites worker.
                this.button.setEnabled(true);
                return;
            case 1: 
                PrintQRcodeActivity qrCodeActivity = (PrintQRcodeActivity)this.activity;
                // getCurrentFocus() can be null when no view has focus, and its window token is
                // needed to hide the keyboard, so the call is skipped then.
                if(qrCodeActivity.getCurrentFocus() != null) {
                    ((InputMethodManager)qrCodeActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(qrCodeActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                this.button.setEnabled(false);
                // The QR task loops from 1 to printCount, so this prints a single copy.
                qrCodeActivity.printCount = 1;
                qrCodeActivity.progressDialog = new ProgressBarDialog(qrCodeActivity);
                switch(qrCodeActivity.interfaceType) {
                    case "Bluetooth":
                    case "Bluetooth (Insecure)":
                    case "Bluetooth (Secure)":
                        qrCodeActivity.progressDialog.setTitle(R.string.bluetooth_label);
                        break;
                    case "USB":
                        qrCodeActivity.progressDialog.setTitle(R.string.usb_label);
                        break;
                    case "Wi-Fi":
                        qrCodeActivity.progressDialog.setTitle(R.string.wifi_label);
                        break;
                }
                qrCodeActivity.progressDialog.setMessage(qrCodeActivity.getString(R.string.connect_ing));
                qrCodeActivity.progressDialog.show();
                qrCodeActivity.worker = new Thread(new PrintQrCodeTask(qrCodeActivity, 0));
                qrCodeActivity.worker.start();
                this.button.setEnabled(true);
                return;
            case 2: 
                PrintSampleActivity sampleActivity = (PrintSampleActivity)this.activity;
                if(sampleActivity.getCurrentFocus() != null) {
                    ((InputMethodManager)sampleActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(sampleActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                this.button.setEnabled(false);
                // The sample screen takes its copy count from the edit text instead of fixing it
                // at 1.
                String copyCountText = ((EditText)sampleActivity.findViewById(R.id.print_sample_copy_count_editText)).getText().toString();
                // Empty text counts as one copy and "3" gives copies = 3; text that is not a
                // decimal int makes parseInt throw NumberFormatException here.
                sampleActivity.copies = Integer.parseInt(copyCountText.isEmpty() ? "1" : copyCountText);
                sampleActivity.progressDialog = new ProgressBarDialog(sampleActivity);
                switch(sampleActivity.interfaceType) {
                    case "Bluetooth":
                    case "Bluetooth (Insecure)":
                    case "Bluetooth (Secure)":
                        sampleActivity.progressDialog.setTitle(R.string.bluetooth_label);
                        break;
                    case "USB":
                        sampleActivity.progressDialog.setTitle(R.string.usb_label);
                        break;
                    case "Wi-Fi":
                        sampleActivity.progressDialog.setTitle(R.string.wifi_label);
                        break;
                }
                sampleActivity.progressDialog.setMessage(sampleActivity.getString(R.string.connect_ing));
                sampleActivity.progressDialog.show();
                // The sample screen keeps its worker in printThread, not worker.
                sampleActivity.printThread = new Thread(new PrintSampleTask(sampleActivity, 0));
                sampleActivity.printThread.start();
                this.button.setEnabled(true);
                return;
            case 3: 
                PrintTextActivity textActivity = (PrintTextActivity)this.activity;
                if(textActivity.getCurrentFocus() != null) {
                    ((InputMethodManager)textActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                this.button.setEnabled(false);
                // The text task prints printCount copies, so this prints one.
                textActivity.printCount = 1;
                textActivity.progressDialog = new ProgressBarDialog(textActivity);
                switch(textActivity.interfaceType) {
                    case "Bluetooth":
                    case "Bluetooth (Insecure)":
                    case "Bluetooth (Secure)":
                        textActivity.progressDialog.setTitle(R.string.bluetooth_label);
                        break;
                    case "USB":
                        textActivity.progressDialog.setTitle(R.string.usb_label);
                        break;
                    case "Wi-Fi":
                        textActivity.progressDialog.setTitle(R.string.wifi_label);
                        break;
                }
                textActivity.progressDialog.setMessage(textActivity.getString(R.string.connect_ing));
                textActivity.progressDialog.show();
                // As with the sample screen, the thread is stored in printThread.
                textActivity.printThread = new Thread(new PrintTextTask(textActivity, 0));
                textActivity.printThread.start();
                this.button.setEnabled(true);
                return;
            // Every mode other than 0 to 3 lands here, and like mode 0 it leaves the soft keyboard
            // as it is.
            default: {
                SendFileActivity sendFileActivity = (SendFileActivity)this.activity;
                sendFileActivity.getClass();
                this.button.setEnabled(false);
                // One copy per press, as in the other fixed-count modes.
                sendFileActivity.printCount = 1;
                sendFileActivity.progressDialog = new ProgressBarDialog(sendFileActivity);
                switch(sendFileActivity.interfaceType) {
                    case "Bluetooth":
                    case "Bluetooth (Insecure)":
                    case "Bluetooth (Secure)":
                        sendFileActivity.progressDialog.setTitle(R.string.bluetooth_label);
                        break;
                    case "USB":
                        sendFileActivity.progressDialog.setTitle(R.string.usb_label);
                        break;
                    case "Wi-Fi":
                        sendFileActivity.progressDialog.setTitle(R.string.wifi_label);
                        break;
                }
                sendFileActivity.progressDialog.setMessage(sendFileActivity.getString(R.string.connect_ing));
                sendFileActivity.progressDialog.show();
                // This screen keeps its worker in connectThread, and SendFilePrintRunnable is
                // started with mode 0 as the other tasks are.
                sendFileActivity.connectThread = new Thread(new SendFilePrintRunnable(sendFileActivity, 0));
                sendFileActivity.connectThread.start();
                this.button.setEnabled(true);
            }
        }
    }
}
