/*
 * A full-screen launch view that draws a dial of three rings with 60 ticks, a horizontal line
 * below it and a dot that moves a short way along the middle ring. It calls done 1200 ms after it
 * is attached, or at once when tapped. Detaching removes the timer and cancels the animation.
 */
package cn.com.sollanix.tianjuan.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class LaunchScene extends View {
  /**
   * Ring radii as fractions of the outer radius; the ticks sit on the outer ring (1).
   */
  private static final float[] RINGS = {0.32F, 0.62F, 1F};
  private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final boolean light;
  private final Runnable done;
  private float phase;
  private ValueAnimator motion;

  LaunchScene(Context context, boolean light, Runnable done) {
    super(context);
    this.light = light;
    this.done = done;
    setContentDescription("跳过启动画面");
    setFocusable(true);
    setClickable(true);
    setOnClickListener(view -> done.run());
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Posted only once the view is in a window, and removed again in onDetachedFromWindow.
    postDelayed(done, 1200L);
    // If animators are turned off system-wide, phase stays 0 and the dot stays still at the top.
    if (ValueAnimator.areAnimatorsEnabled()) {
      motion = ValueAnimator.ofFloat(0F, 1F);
      motion.setDuration(1200L);
      motion.addUpdateListener(animation -> {
        phase = (Float) animation.getAnimatedValue();
        invalidate();
      });
      motion.start();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    removeCallbacks(done);
    if (motion != null) motion.cancel();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(light ? 0xfff5f6f2 : 0xff111718);
    float cx = getWidth() / 2F;
    float cy = getHeight() * .64F;
    // Fits the dial to both sides: on a 1080×2400 view, min(399.6, 600) gives 399.6.
    float radius = Math.min(getWidth() * .37F, getHeight() * .25F);
    pen.setStyle(Paint.Style.STROKE);
    pen.setStrokeWidth(getResources().getDisplayMetrics().density * .7F);
    pen.setColor(light ? 0x55356851 : 0x55b7dfca);
    for (float ring : RINGS) canvas.drawCircle(cx, cy, radius * ring, pen);
    for (int i = 0; i < 60; i++) {
      // Each step is π/30 (6°), so 60 ticks make a full circle; every fifth tick starts at .92
      // instead of .96 and is longer.
      double angle = i * Math.PI / 30D;
      float tick = radius * (i % 5 == 0 ? .92F : .96F);
      canvas.drawLine(
          (float) Math.cos(angle) * tick + cx, (float) Math.sin(angle) * tick + cy,
          (float) Math.cos(angle) * radius + cx, (float) Math.sin(angle) * radius + cy, pen);
    }
    canvas.drawLine(cx - 1.3F * radius, cy + 1.25F * radius, cx + 1.3F * radius, cy + 1.25F * radius, pen);
    pen.setStyle(Paint.Style.FILL);
    pen.setColor(light ? 0xff2f6952 : 0xffb7dfca);
    // Starts at the top (-π/2) and sweeps .18 rad clockwise as phase goes from 0 to 1.
    double angle = -Math.PI / 2D + phase * .18D;
    canvas.drawCircle((float) Math.cos(angle) * radius * .62F + cx, (float) Math.sin(angle) * radius * .62F + cy,
        getResources().getDisplayMetrics().density * 3F, pen);
    canvas.drawCircle(cx, cy, getResources().getDisplayMetrics().density * 2F, pen);
  }
}
