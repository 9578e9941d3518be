/*
 * Reports a NestedScrollView to accessibility services as a ScrollView and carries out their
 * scroll requests. Event setup, node info and action handling all use scrollRange to decide
 * whether the view can scroll, which scroll actions to offer and how far down it may go.
 * performAccessibilityAction pages up or down by one visible height less vertical padding,
 * stopping at 0 and at scrollRange.
 */
package app.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;
import androidx.core.view.accessibility.AccessibilityRecordCompat;
import androidx.core.widget.NestedScrollView;

public final class NestedScrollViewAccessibilityDelegate extends AccessibilityDelegateCompat {
   @Override
   public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
      super.onInitializeAccessibilityEvent(host, event);
      NestedScrollView view = (NestedScrollView)host;
      event.setClassName(ScrollView.class.getName());
      event.setScrollable(scrollRange(view) > 0);
      event.setScrollX(host.getScrollX());
      event.setScrollY(host.getScrollY());
      // The horizontal maximum is the current scrollX, so no further horizontal scroll is
      // reported.
      AccessibilityRecordCompat.setMaxScrollX(event, host.getScrollX());
      AccessibilityRecordCompat.setMaxScrollY(event, scrollRange(view));
   }

   @Override
   public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat nodeInfo) {
      super.onInitializeAccessibilityNodeInfo(host, nodeInfo);
      NestedScrollView view = (NestedScrollView)host;
      AccessibilityNodeInfo info = nodeInfo.unwrap();
      info.setClassName(ScrollView.class.getName());
      // Disabled views, or ones whose content fits, get no scroll actions here; backward and up
      // are offered only below the top, forward and down only before scrollRange.
      if (host.isEnabled()) {
         int scrollRange = scrollRange(view);
         if (scrollRange > 0) {
            info.setScrollable(true);
            if (host.getScrollY() > 0) {
               nodeInfo.addAction(AccessibilityActionCompat.ACTION_SCROLL_BACKWARD);
               nodeInfo.addAction(AccessibilityActionCompat.ACTION_SCROLL_UP);
            }

            if (host.getScrollY() < scrollRange) {
               nodeInfo.addAction(AccessibilityActionCompat.ACTION_SCROLL_FORWARD);
               nodeInfo.addAction(AccessibilityActionCompat.ACTION_SCROLL_DOWN);
            }
         }
      }

   }

   @Override
   public final boolean performAccessibilityAction(View host, int action, Bundle arguments) {
      if (super.performAccessibilityAction(host, action, arguments)) {
         return true;
      } else {
         NestedScrollView view = (NestedScrollView)host;
         if (!view.isEnabled()) {
            return false;
         } else {
            int height = view.getHeight();
            Rect visibleRect = new Rect();
            int viewportHeight = height;
            // When the view is not transformed, its visible on-screen height is the page size, so
            // a view partly off screen pages by the visible amount; otherwise its full height is
            // used.
            if (view.getMatrix().isIdentity()) {
               if (host.getGlobalVisibleRect(visibleRect)) {
                  viewportHeight = visibleRect.height();
               }
            }

            // Forward and scroll-down fall through to the shared code below.
            if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
               if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD || action == android.R.id.accessibilityActionScrollUp) {
                  // Example: visible height 800 with top and bottom padding 20 gives a step of
                  // 760; from scrollY 500 the target is max(500 - 760, 0) = 0.
                  int step = viewportHeight - view.getPaddingBottom() - view.getPaddingTop();
                  int targetY = Math.max(host.getScrollY() - step, 0);
                  // Already at the top returns false so the action counts as not handled; the
                  // scroll also moves scrollX back to 0.
                  if (targetY != host.getScrollY()) {
                     view.smoothScrollBy(0 - host.getScrollX(), targetY - host.getScrollY());
                     return true;
                  }

                  return false;
               }

               if (action != android.R.id.accessibilityActionScrollDown) {
                  return false;
               }
            }

            int step = viewportHeight - view.getPaddingBottom() - view.getPaddingTop();
            // Example: scrollY 0, step 760 and range 300 scroll to 300.
            int targetY = Math.min(host.getScrollY() + step, scrollRange(view));
            if (targetY != host.getScrollY()) {
               view.smoothScrollBy(0 - host.getScrollX(), targetY - host.getScrollY());
               return true;
            } else {
               return false;
            }
         }
      }
   }

   /**
    * How far the view can scroll: its child's height with margins less the height inside the
    * view's padding, at least 0, and 0 without a child.
    */
   private static int scrollRange(NestedScrollView view) {
      if (view.getChildCount() == 0) {
         return 0;
      }
      View child = view.getChildAt(0);
      // The child's layout params must be MarginLayoutParams or this cast throws.
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)child.getLayoutParams();
      int childSize = child.getHeight() + params.topMargin + params.bottomMargin;
      return Math.max(0, childSize - (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()));
   }
}
