package app.ui;

import android.view.animation.AnimationUtils;

/**
 * The speed ramp of an AutoScroller. From startTime the ramp value rises over rampUpDuration to
 * 0.5; after stopTime it goes from 1 - stopValue to 1 over effectiveRampDown. Times are in
 * animation-clock milliseconds.
 */
public final class ScrollerState {
   public int rampUpDuration;
   public int rampDownDuration;
   public float targetVelocityX;
   public float targetVelocityY;
   public long startTime;
   public long deltaTime;
   public long stopTime;
   public float stopValue;
   public int effectiveRampDown;
   public int deltaY;

   /**
    * Starts ramping up now.
    */
   public void start() {
      this.startTime = AnimationUtils.currentAnimationTimeMillis();
      this.stopTime = -1L;
      this.deltaTime = this.startTime;
      this.stopValue = 0.5f;
      this.deltaY = 0;
   }

   /**
    * True once the ramp-down after stopTime has run out.
    */
   public boolean isFinished() {
      return this.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > this.stopTime + this.effectiveRampDown;
   }

   /**
    * The ramp value at time now: 0 before the start, then as described above.
    */
   public float valueAt(long now) {
      if (now < this.startTime) {
         return 0.0f;
      }
      if (this.stopTime < 0 || now < this.stopTime) {
         return 0.5f * AutoScroller.clamp((now - this.startTime) / (float) this.rampUpDuration, 0.0f, 1.0f);
      }
      return (1.0f - this.stopValue) + this.stopValue * AutoScroller.clamp((now - this.stopTime) / (float) this.effectiveRampDown, 0.0f, 1.0f);
   }

   /**
    * Sets deltaY to the pixels to scroll for the time since the last call: the target velocity
    * scaled by 4v(1 - v) of the ramp value v, so full speed at 0.5 and none at 0 and 1.
    */
   public void computeScrollDelta() {
      long now = AnimationUtils.currentAnimationTimeMillis();
      float value = valueAt(now);
      float scale = 4.0f * value * (1.0f - value);
      long elapsed = now - this.deltaTime;
      this.deltaTime = now;
      this.deltaY = (int) (elapsed * scale * this.targetVelocityY);
   }
}
