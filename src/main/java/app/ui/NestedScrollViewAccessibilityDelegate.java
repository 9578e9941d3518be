package app.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

import accessibility.AccessibilityRecordHelper;
import accessibility.NodeAction;
import accessibility.NodeInfoWrapper;
import viewsupport.AccessibilityDelegateBase;

/**
 * Presents a NestedScrollView to accessibility services as a vertical ScrollView and handles
 * page-sized scroll actions.
 */
public final class NestedScrollViewAccessibilityDelegate extends AccessibilityDelegateBase {
   @Override
   public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
      super.onInitializeAccessibilityEvent(host, event);
      NestedScrollView view = (NestedScrollView)host;
      event.setClassName(ScrollView.class.getName());
      event.setScrollable(view.getScrollRange() > 0);
      event.setScrollX(host.getScrollX());
      event.setScrollY(host.getScrollY());
      // The horizontal maximum is set to the current X, so no horizontal scroll range is reported.
      AccessibilityRecordHelper.setMaxScrollX(event, host.getScrollX());
      AccessibilityRecordHelper.setMaxScrollY(event, view.getScrollRange());
   }

   @Override
   public final void onInitializeAccessibilityNodeInfo(View host, NodeInfoWrapper nodeInfo) {
      this.originalDelegate.onInitializeAccessibilityNodeInfo(host, nodeInfo.info);
      NestedScrollView view = (NestedScrollView)host;
      AccessibilityNodeInfo info = nodeInfo.info;
      info.setClassName(ScrollView.class.getName());
      // Backward and up are offered only when not at the top, and forward and down only when not
      // at the bottom. Services therefore never see an action that would do nothing.
      if (host.isEnabled()) {
         int scrollRange = view.getScrollRange();
         if (scrollRange > 0) {
            info.setScrollable(true);
            if (host.getScrollY() > 0) {
               nodeInfo.addAction(NodeAction.SCROLL_BACKWARD);
               nodeInfo.addAction(NodeAction.SCROLL_UP);
            }

            if (host.getScrollY() < scrollRange) {
               nodeInfo.addAction(NodeAction.SCROLL_FORWARD);
               nodeInfo.addAction(NodeAction.SCROLL_DOWN);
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
            // The on-screen visible height is used only when the view has no transform, since a
            // transformed view's global rectangle need not match its own height.
            if (view.getMatrix().isIdentity()) {
               if (host.getGlobalVisibleRect(visibleRect)) {
                  viewportHeight = visibleRect.height();
               }
            }

            // 4096 and 8192 are AccessibilityNodeInfo's scroll-forward and scroll-backward
            // actions. Forward and scroll-down fall through to the shared code below.
            if (action != 4096) {
               if (action == 8192 || action == android.R.id.accessibilityActionScrollUp) {
                  // One page is the viewport minus vertical padding. An 800 px viewport with 16 px
                  // top and bottom padding scrolls 768 px, stopping at 0.
                  int step = viewportHeight - view.getPaddingBottom() - view.getPaddingTop();
                  int targetY = Math.max(host.getScrollY() - step, 0);
                  if (targetY != host.getScrollY()) {
                     view.t(0 - host.getScrollX(), targetY - host.getScrollY(), true);
                     return true;
                  }

                  return false;
               }

               if (action != android.R.id.accessibilityActionScrollDown) {
                  return false;
               }
            }

            int step = viewportHeight - view.getPaddingBottom() - view.getPaddingTop();
            int targetY = Math.min(host.getScrollY() + step, view.getScrollRange());
            // Returns false when the offset is already at its limit, so the action reports that
            // nothing happened.
            if (targetY != host.getScrollY()) {
               view.t(0 - host.getScrollX(), targetY - host.getScrollY(), true);
               return true;
            } else {
               return false;
            }
         }
      }
   }
}
