/*
 * Scrolls a ListView automatically while a touch stays near one of its edges. Each down or move
 * event computes a signed velocity per axis from how deep the pointer lies inside an edge band of
 * 20% of the view's size, stores both in the shared ScrollerState and, if the list can still move
 * in the vertical direction, starts a ScrollStepRunnable, delayed by the tap timeout when a fresh
 * press starts it. Lifting or cancelling the touch calls updateAnimation to record where the
 * ramp-down begins. onTouch always returns false, so the list still handles every event itself.
 */
package app.ui;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.core.view.ViewCompat;

public final class AutoScroller implements View.OnTouchListener {
   public static final int tapTimeout;
   public ScrollStepRunnable scrollRunnable;
   public boolean runnablePosted;
   public boolean animating;
   public boolean pressed;
   public final ScrollerState state;
   public boolean enabled;
   public boolean scheduled;
   public final ListView listView;
   public final int activationDelay;
   public final float[] maximumEdges;
   public final float[] relativeEdges;
   public final int edgeType;
   public final float[] relativeVelocity;
   public final float[] maximumVelocity;
   public final float[] minimumVelocity;
   public final View view;
   public final AccelerateInterpolator interpolator;

   /**
    * Velocity limits scale with screen density: maximum round(1575 × density) / 1000 and minimum
    * round(315 × density) / 1000, so density 2 gives 3.15 and 0.63.
    */
   public AutoScroller(ListView listview) {
      super();
      ScrollerState scrollerstate = new ScrollerState();
      scrollerstate.startTime = Long.MIN_VALUE;
      scrollerstate.stopTime = -1L;
      scrollerstate.deltaTime = 0L;
      this.state = scrollerstate;
      this.interpolator = new AccelerateInterpolator();
      float[] relativeEdges = new float[]{0.0F, 0.0F};
      this.relativeEdges = relativeEdges;
      float[] maximumEdges = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
      this.maximumEdges = maximumEdges;
      float[] relativeVelocities = new float[]{0.0F, 0.0F};
      this.relativeVelocity = relativeVelocities;
      float[] minimumVelocities = new float[]{0.0F, 0.0F};
      this.minimumVelocity = minimumVelocities;
      float[] maximumVelocities = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
      this.maximumVelocity = maximumVelocities;
      this.view = listview;
      float density = Resources.getSystem().getDisplayMetrics().density;
      float densityVelocity = density * 1575.0F;
      float roundedVelocity = (int)(densityVelocity + 0.5F);
      float velocity = roundedVelocity / 1000.0F;
      float[] maxVelocity = this.maximumVelocity;
      maxVelocity[1] = velocity;
      maxVelocity[0] = velocity;
      float minDensityVelocity = density * 315.0F;
      int roundedMinVelocity = (int)(minDensityVelocity + 0.5F);
      float minVelocity = (float)roundedMinVelocity / 1000.0F;
      float[] minVelocities = this.minimumVelocity;
      minVelocities[1] = minVelocity;
      minVelocities[0] = minVelocity;
      this.edgeType = 1;
      float maxEdge = Float.MAX_VALUE;
      maximumEdges[0] = maxEdge;
      maximumEdges[1] = maxEdge;
      // Edge bands are 20% of the view size on each axis with no absolute cap, and
      // relativeVelocity 0.001 ties the speed to the target view's size.
      float relativeEdge = 0.2F;
      relativeEdges[0] = relativeEdge;
      relativeEdges[1] = relativeEdge;
      float relativeVel = 0.001F;
      relativeVelocities[0] = relativeVel;
      relativeVelocities[1] = relativeVel;
      this.activationDelay = tapTimeout;
      // Speed ramps up and down over 500 ms each.
      int rampDuration = 500;
      scrollerstate.rampUpDuration = rampDuration;
      scrollerstate.rampDownDuration = rampDuration;
      this.listView = listview;
   }

   public static float clamp(float value, float min, float max) {
      if (value > max) {
         return max;
      }
      if (value < min) {
         return min;
      }
      return value;
   }

   /**
    * Returns how deep position lies in the band, from 0 at its inner limit to 1 at the view edge;
    * with edgeType 0 or 1 a negative position gives 1 only while scheduled and edgeType is 1, else
    * 0, and edgeType 2 gives position / -edgeSize for negative positions only. Zero edgeSize
    * returns 0. Example: edgeSize 100 and position 25 give 0.75.
    */
   public final float computeEdgeValue(float position, float edgeSize) {
      float result = 0.0F;
      if (edgeSize != 0.0F) {
         int type = this.edgeType;
         float value;
         if (type != 0 && type != 1) {
            value = result;
            if (type == 2) {
               value = result;
               if (position < 0.0F) {
                  value = position / -edgeSize;
               }
            }
         } else {
            value = result;
            if (position < edgeSize) {
               if (position >= 0.0F) {
                  value = 1.0F - position / edgeSize;
               } else {
                  value = result;
                  if (this.scheduled) {
                     value = result;
                     if (this.edgeType == 1) {
                        value = 1.0F;
                     }
                  }
               }
            }
         }

         result = value;
      }

      return result;
   }

   /**
    * Trailing edge value minus leading one is negative near the start and positive near the end;
    * it passes through the accelerating interpolator with its sign kept, is scaled by
    * relativeVelocity × targetSize and clamped in magnitude between the axis minimum and maximum.
    * Example: size 1000, band 200, position 950 gives 0.75, interpolated to 0.5625, times 1 is
    * 0.5625, raised to the minimum 0.63 at density 2.
    */
   public final float computeVelocity(float position, float size, float targetSize, int axis) {
      float relativeEdge = this.relativeEdges[axis];
      float maximumEdge = this.maximumEdges[axis];
      float result = 0.0F;
      float edgeSize = clamp(relativeEdge * size, 0.0F, maximumEdge);
      float leadingEdge = computeEdgeValue(position, edgeSize);
      float edgeDelta = computeEdgeValue(size - position, edgeSize) - leadingEdge;
      float interpolated;
      float strength;
      if (edgeDelta < 0.0F) {
         interpolated = -this.interpolator.getInterpolation(-edgeDelta);
         strength = clamp(interpolated, -1.0F, 1.0F);
      } else if (!(edgeDelta > 0.0F)) {
         strength = 0.0F;
      } else {
         interpolated = this.interpolator.getInterpolation(edgeDelta);
         strength = clamp(interpolated, -1.0F, 1.0F);
      }

      if (strength != 0.0F) {
         float scaledVelocity = this.relativeVelocity[axis] * targetSize;
         result = strength > 0.0F
                 ? clamp(strength * scaledVelocity, this.minimumVelocity[axis], this.maximumVelocity[axis])
                 : -clamp(-strength * scaledVelocity, this.minimumVelocity[axis], this.maximumVelocity[axis]);
      }

      return result;
   }

   /**
    * While animating this only clears scheduled; otherwise it snapshots the ramp-down: time since
    * startTime clamped to 0..rampDownDuration, the current value from valueAt, and now as
    * stopTime.
    */
   public final void updateAnimation() {
      if (this.animating) {
         this.scheduled = false;
      } else {
         ScrollerState scrollerState = this.state;
         long now = AnimationUtils.currentAnimationTimeMillis();
         int elapsed = (int)(now - scrollerState.startTime);
         int rampDown = scrollerState.rampDownDuration;
         if (elapsed > rampDown) {
            scrollerState.effectiveRampDown = rampDown;
         } else if (elapsed >= 0) {
            scrollerState.effectiveRampDown = elapsed;
         } else {
            scrollerState.effectiveRampDown = 0;
         }

         scrollerState.stopValue = scrollerState.valueAt(now);
         scrollerState.stopTime = now;
      }
   }

   /**
    * Uses only the sign of targetVelocityY: positive needs items after the visible ones or the
    * last child's bottom below the list height, negative needs items before the first visible one
    * or the first child's top above 0. A zero velocity gives 0/0 = NaN, which casts to direction
    * 0, so false; an empty list is also false.
    */
   public final boolean canScroll() {
      ScrollerState scrollerState = this.state;
      float velocityY = scrollerState.targetVelocityY;
      int direction = (int)(velocityY / Math.abs(velocityY));
      // The horizontal velocity is evaluated but not used; only vertical scrolling is checked.
      Math.abs(scrollerState.targetVelocityX);
      boolean result = false;
      if (direction != 0) {
         ListView list = this.listView;
         int count = list.getCount();
         if (count != 0) {
            int childCount = list.getChildCount();
            int firstVisiblePosition = list.getFirstVisiblePosition();
            if (direction > 0
                    ? firstVisiblePosition + childCount < count
                    || list.getChildAt(childCount - 1).getBottom() > list.getHeight()
                    : direction < 0 && (firstVisiblePosition > 0 || list.getChildAt(0).getTop() < 0)) {
               result = true;
            }
         }
      }

      return result;
   }

   public final boolean handleTouch(View v, MotionEvent event) {
      if (!this.enabled) {
         return false;
      } else {
         int action = event.getActionMasked();
         // Only DOWN and MOVE reach the velocity code below; UP and CANCEL only update the
         // animation, and other actions are ignored.
         if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
               if (action != MotionEvent.ACTION_MOVE) {
                  if (action != MotionEvent.ACTION_CANCEL) {
                     return false;
                  }

                  this.updateAnimation();
                  return false;
               }
            } else {
               this.updateAnimation();
               return false;
            }
         } else {
            // A new press clears runnablePosted, so the first start in this gesture waits
            // activationDelay.
            this.pressed = true;
            this.runnablePosted = false;
         }

         float x = event.getX();
         float width = v.getWidth();
         View target = this.view;
         float velocityX = this.computeVelocity(x, width, target.getWidth(), 0);
         float velocityY = this.computeVelocity(event.getY(), v.getHeight(), target.getHeight(), 1);
         ScrollerState scrollerState = this.state;
         scrollerState.targetVelocityX = velocityX;
         scrollerState.targetVelocityY = velocityY;
         // Once scheduled, later MOVE events only refresh the target velocities stored in state.
         if (!this.scheduled) {
            if (this.canScroll()) {
               if (this.scrollRunnable == null) {
                  this.scrollRunnable = new ScrollStepRunnable(5, this);
               }

               this.scheduled = true;
               this.animating = true;
               if (!this.runnablePosted) {
                  int delay = this.activationDelay;
                  if (delay > 0) {
                     ViewCompat.postOnAnimationDelayed(target, this.scrollRunnable, delay);
                     this.runnablePosted = true;
                     return false;
                  }
               }

               // With no delay, or once already posted in this gesture, the first step runs at
               // once on the calling thread.
               this.scrollRunnable.run();
               this.runnablePosted = true;
               return false;
            }
         }

         return false;
      }
   }

   @Override
   public final boolean onTouch(View v, MotionEvent event) {
      this.handleTouch(v, event);
      // Returning false lets the ListView process the same event as usual.
      return false;
   }

   static {
      // Read once when the class loads and used as every instance's activationDelay.
      tapTimeout = ViewConfiguration.getTapTimeout();
   }
}
