/*
 * Scrolls the given ScrollView to its bottom when run; ActionRunnable posts it to the view after a
 * device search. Mode 0, mode 1 and every other mode make the same fullScroll(FOCUS_DOWN) call.
 */
package com.norvazo.app.pdemo;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollRunnable implements Runnable
{
    public final int mode;
    public final ScrollView scrollView;

    public ScrollRunnable(ScrollView scrollView, int mode)
    {
        this.mode = mode;
        this.scrollView = scrollView;
    }

    @Override
    public final void run()
    {
        ScrollView scrollView = this.scrollView;
        switch (mode)
        {
            default:
                scrollView.fullScroll(View.FOCUS_DOWN);
                return;

            case 1:
                scrollView.fullScroll(View.FOCUS_DOWN);
                return;

            case 0:
                scrollView.fullScroll(View.FOCUS_DOWN);
                return;
        }
    }
}
