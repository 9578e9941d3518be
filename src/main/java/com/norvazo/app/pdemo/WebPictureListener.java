/*
 * Receives WebView picture callbacks for a PrintWebActivity and does nothing with them.
 */
package com.norvazo.app.pdemo;

import android.graphics.Picture;
import android.webkit.WebView;

public final class WebPictureListener implements WebView.PictureListener {
    public final PrintWebActivity activity;

    public WebPictureListener(PrintWebActivity activity) {
        this.activity = activity;
    }

    /**
     * Each callback returns at once without reading the view or the picture.
     */
    @Override
    public final void onNewPicture(WebView view, Picture picture) {
    }
}
