package app.ui;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.core.view.ViewCompat;
import androidx.core.widget.ListViewCompat;

/**
 * A runnable of the given kind for target. The code creates only kind 5, AutoScroller's
 * scroll step, which runs once a frame while the scroller is scheduled.
 */
public final class ScrollStepRunnable implements Runnable {
	public final int kind;
	public final Object target;

	public ScrollStepRunnable(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	/**
	 * Starts the ramp on the first run, stops when it has run out or the list cannot scroll, cancels
	 * the list's own handling of the press once, then scrolls the list by one step and posts itself
	 * for the next frame.
	 */
	@Override
	public void run() {
		AutoScroller scroller = (AutoScroller) this.target;
		if (!scroller.scheduled) {
			return;
		}
		ScrollerState state = scroller.state;
		if (scroller.animating) {
			scroller.animating = false;
			state.start();
		}
		if (state.isFinished() || !scroller.canScroll()) {
			scroller.scheduled = false;
			return;
		}
		if (scroller.pressed) {
			scroller.pressed = false;
			long now = SystemClock.uptimeMillis();
			MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
			scroller.view.onTouchEvent(cancel);
			cancel.recycle();
		}
		state.computeScrollDelta();
		ListViewCompat.scrollListBy(scroller.listView, state.deltaY);
		ViewCompat.postOnAnimation(scroller.view, this);
	}
}
