/*
 * Draws a square, circular progress gauge: a thin full-circle track, a thicker arc whose sweep is
 * progress/max of arcAngle and, once setAnimRatio has been called, an expanding ripple ring plus a
 * fading wedge that turns with the arc. Progress changes go through animateTo, which drives the
 * "progress" property with an ObjectAnimator, so each frame calls setProgress and redraws. A new
 * animateTo call cancels any animator still running. onSizeChanged derives the stroke width, both
 * drawing rectangles and the gradient from the measured size, so the paints built in the
 * constructor are rebuilt once the view has a size. initDefaults loads the colours before
 * initPaints reads them.
 */
package com.vm.shadowsocks.speed;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.pelbenor.free.R;

public class PercentView extends View {


    private Paint arcPaint;
    private Paint circlePaint;
    private Paint gradientPaint;
    private ObjectAnimator animator;
    private RectF arcRect = new RectF();
    private RectF circleRect = new RectF();
    private int width;
    private int height;
    private float strokeWidth;
    /**
     * Width of the thin track, in pixels; unlike strokeWidth it is not recomputed from the view
     * size.
     */
    private float backgroundStrokeWidth = 2;
    private int progress = 0;
    /**
     * Last value given to setAnimRatio, expected in 0..200; it covers two ripple cycles.
     */
    private int animRatio = 0;
    /**
     * animRatio scaled to 0..1 for drawRipple; each half of this range is one ripple pulse.
     */
    private float ratio = 0;
    private int max;
    /**
     * Fraction of the view width used as strokeWidth; for example, 0.035 on a 400 px view gives 14
     * px.
     */
    private float strokeWidthRatio = 0.035f;
    /**
     * Canvas angle in degrees, where 0 is three o'clock and positive runs clockwise; drawArcs
     * negates it, so 90 puts the arc's start at twelve o'clock.
     */
    private float startAngle;
    private float arcAngle;
    private float radius;
    private boolean animating = false;
    /**
     * Multiplies the progress sweep: 1 draws clockwise and -1 anticlockwise.
     */
    private int clockwise = 1;
    private int onlayColor;
    private int underlayColor;
    private int rippleColor;
    private int bgColor;
    private SweepGradient sweepGradient;

    private Context context;



    public PercentView(Context context) {
        this(context, null);
        this.context = context;
    }

    public PercentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    /**
     * The other constructors chain here, so defaults and paints are set up once per instance. At
     * this point width and height are still 0.
     */
    public PercentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initDefaults();
        initPaints();
    }

    /**
     * Skipped on API levels below 18 and until setAnimRatio has turned animating on.
     */
    private void drawRipple(Canvas canvas) {
        if (!animating || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        float rippleSize = strokeWidth * 2.3f;
        // First pulse: as ratio goes 0 to 0.5, alpha falls from 255 to 0 while the radius grows
        // from width/2 to width/2 + rippleSize. For example, ratio 0.25 gives alpha 127 and radius
        // width/2 + rippleSize/2. The second block repeats this over 0.5 to 1.
        if (ratio <= 0.5f) {
            circlePaint.setColor(rippleColor);
            circlePaint.setAlpha((int) (255 * (1 - 2 * ratio)));
            canvas.drawCircle(width / 2f, height / 2f, width / 2f + rippleSize * (2 * ratio), circlePaint);
        }
        if (ratio > 0.5f && ratio <= 1f) {
            circlePaint.setColor(rippleColor);
            circlePaint.setAlpha((int) (255 * (1 - 2 * (ratio - 0.5f))));
            canvas.drawCircle(width / 2f, height / 2f, width / 2f + rippleSize * (2 * (ratio - 0.5f)), circlePaint);
        }
        // Fills the centre with the background colour just inside the arc's stroke, so only the
        // ring of the ripple outside the gauge stays visible.
        circlePaint.setColor(bgColor);
        circlePaint.setAlpha(255);
        canvas.drawCircle(width / 2f, height / 2f, width / 2f - strokeWidth + 1, circlePaint);
    }

    private void drawArcs(Canvas canvas, float angle) {
        // background arc
        arcPaint.setColor(underlayColor);
        arcPaint.setStrokeWidth(backgroundStrokeWidth);
        // The track starts at -startAngle and sweeps -arcAngle, which is a full circle with the
        // defaults. It is drawn first, so the progress arc covers it.
        canvas.drawArc(arcRect, -startAngle, -arcAngle, false, arcPaint);

        // draw center arc
        arcPaint.setColor(onlayColor);
        arcPaint.setStrokeWidth(strokeWidth);
        // The sweep is the angle computed in onDraw, so it begins where the track begins.
        canvas.drawArc(arcRect, -startAngle, clockwise * angle, false, arcPaint);
        if (animating) {
            canvas.save();
            // Rotating the canvas by the progress angle moves the 25-degree wedge, and its shader
            // with it, so the wedge follows the progress arc.
            canvas.rotate(angle, width / 2f, height / 2f);
            canvas.drawArc(circleRect, startAngle - 25, 25, true, gradientPaint);
            canvas.restore();
        }
    }

    /**
     * initial default values
     */
    protected void initDefaults() {
        startAngle = 90;
        onlayColor = getContext().getResources().getColor(R.color.home_text_red);
        underlayColor = getContext().getResources().getColor(R.color.main_circle_underonlay_color);
        bgColor = getContext().getResources().getColor(R.color.common_bg);
        rippleColor = getContext().getResources().getColor(R.color.main_circle_ripple2_color);
        arcAngle = 360;
        // setMax must run before animateTo, because animateTo wraps its target with the max.
        setMax(100);
        // Starts a 0-to-0 animation lasting 500 ms, which also creates animator, so later calls
        // always find one.
        animateTo(0, null, null);
    }

    /**
     * Variant that animates through target-5 just before the target, and calls the listener only
     * once the value reaches the target. There is no end listener.
     */
    public void animateTo(int target, OnProgressListener listener) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        // A target above max wraps around: with max 100, a target of 130 animates to 30. A target
        // equal to max is kept.
        if (target > getMax()) {
            target %= getMax();
        }
        final int threshold = target;
        // Three keyframes, for example 20 then 75 then 80 for target 80. The middle one is clamped
        // to 0 when target is 5 or less.
        animator = ObjectAnimator.ofInt(this, "progress", progress, target-5<=0?0:target-5, target);

        // Speed is 8 ms per step plus a fixed 500 ms. For example, going from 20 to 80 takes
        // 60*8+500 = 980 ms.
        animator.setDuration(Math.abs(target - progress)*8+500);
        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int current = (int) animation.getAnimatedValue();
                        if (listener != null && current >= threshold) {
                            listener.onProgress(current);
                        }
                    }
                });
        animator.start();
    }

    /**
     * Animates progress from its current value to target. Every frame is sent to listener, and the
     * end listener is called once with the wrapped target.
     */
    public void animateTo(int target, final OnProgressListener listener, final OnAnimationEndListener onAnimationEndListener) {
        if (animator != null && animator.isRunning()) {
            animator.removeAllListeners(); // a cancelled animation still calls onAnimationEnd: its target was not reached
            animator.cancel();
        }
        if (target > getMax()) {
            target %= getMax();
        }
        final int endProgress = target;
        // ObjectAnimator sets the value through setProgress, which invalidates, so each frame
        // triggers onDraw.
        animator = ObjectAnimator.ofInt(this, "progress", progress, target);

        animator.setDuration(Math.abs(target - progress)*8+500);
        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (int) animation.getAnimatedValue();
                        if (listener != null) {
                            listener.onProgress(value);
                        }
                    }
                });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (null != onAnimationEndListener){
                    onAnimationEndListener.onEnd(endProgress);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * initial paints
     */
    protected void initPaints() {
        // Called from the constructor and again from onSizeChanged. Values that depend on the view
        // size, such as the stroke width and the gradient centre, are only right after the second
        // call.
        arcPaint = new Paint();
        arcPaint.setColor(underlayColor);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint = new Paint();
        circlePaint.setColor(underlayColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        gradientPaint = new Paint();
        gradientPaint.setAntiAlias(true);
        gradientPaint.setStyle(Paint.Style.FILL);

        // The wedge colour with alpha 55 at startAngle, fading to alpha 22 at startAngle-25. The
        // stops are fractions of a turn that match the wedge drawn in drawArcs.
        int color = getContext().getResources().getColor(R.color.home_circle_center_onlay_color);
        int startColor = Color.argb(55, Color.red(color), Color.green(color), Color.blue(color));
        int endColor = Color.argb(22, Color.red(color), Color.green(color), Color.blue(color));
        sweepGradient = new SweepGradient(width / 2f, height / 2f, new int[]{endColor, startColor},
                new float[]{(startAngle - 25) / 360f, startAngle / 360f});
        gradientPaint.setShader(sweepGradient);
    }

    /**
     * get animation ratio
     * @return ratio
     */
    public int getAnimRatio() {
        return animRatio;
    }

    /**
     * get arc angle
     * @return angle
     */
    public float getArcAngle() {
        return arcAngle;
    }

    /**
     * get background color
     * @return color value
     */
    public int getBgColor() {
        return bgColor;
    }

    /**
     * get drawing order
     * @return clockwise or anticlockwise
     */
    public int getClockwise() {
        return clockwise;
    }

    /**
     * get max progress
     * @return max progress
     */
    public int getMax() {
        return max;
    }

    /**
     * get onlay color
     * @return color value
     */
    public int getOnlayColor() {
        return onlayColor;
    }

    /**
     * get progress
     *
     * @return progress
     */
    public int getProgress() {
        return progress;
    }

    /**
     * get stroke width
     *
     * @return stroke width
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * get underlay color
     *
     * @return color value
     */
    public int getUnderlayColor() {
        return underlayColor;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRipple(canvas);
        // Progress is mapped to degrees: progress 25 with max 100 and arcAngle 360 gives a
        // 90-degree sweep. setMax rejects 0, so the division is defined.
        drawArcs(canvas, (float) progress / (float) (getMax()) * arcAngle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Forces a square view using the smaller of the two offered sizes, so width equals height
        // in the drawing code.
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        this.width = width;
        this.height = height;
        // The stroke scales with the view. Any value set through setStrokeWidth is replaced on
        // each size change.
        strokeWidth = width * strokeWidthRatio;
        // arcRect is inset by half the stroke so the thick arc stays inside the view. circleRect
        // is inset by the full stroke, for the wedge.
        arcRect.set(strokeWidth / 2f, strokeWidth / 2f, this.width - strokeWidth / 2f, height - strokeWidth / 2f);
        circleRect.set(strokeWidth, strokeWidth, this.width - strokeWidth, height - strokeWidth);
        radius = this.width * 0.36f;
        // Rebuilds the paints so the sweep gradient is centred on the real view size.
        initPaints();
    }

    /**
     * set animation ratio
     * @param animRatio ratio
     */
    public void setAnimRatio(int animRatio) {
        // Also turns on ripple and wedge drawing; nothing in this class turns it off again.
        this.animRatio = animRatio;
        animating = true;
        // 0..100 maps straight to progress and 101..200 maps to progress 1..100, so the arc fills
        // twice over one ratio range. Values outside 0..200 leave progress unchanged.
        if (animRatio >= 0 && animRatio <= 100) {
            progress = animRatio;
        } else if (animRatio <= 200) {
            progress = animRatio - 100;
        }
        ratio = (float) animRatio / 200f;
        if (gradientPaint.getShader() == null) {
            gradientPaint.setShader(sweepGradient);
        }
        invalidate();
    }

    /**
     * set arc angle
     * @param arcAngle angle
     */
    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
        invalidate();
    }

    /**
     * set background color
     * @param bgColor color value
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        invalidate();
    }

    /**
     * set drawing order
     * @param clockwise clockwise or anticlockwise
     */
    public void setClockwise(int clockwise) {
        // No invalidate here, so the new direction shows on the next redraw.
        this.clockwise = clockwise;
    }

    /**
     * set max progress
     * @param max max progress
     */
    public void setMax(int max) {
        // Non-positive values are ignored, which keeps the modulo in animateTo and the division in
        // onDraw away from zero.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    /**
     * set onlay color
     * @param onlayColor color value
     */
    public void setOnlayColor(int onlayColor) {
        this.onlayColor = onlayColor;
        invalidate();
    }

    /**
     * set progress
     *
     * @param progress progress
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * set ripple color
     * @param rippleColor color value
     */
    public void setRippleColor(int rippleColor) {
        this.rippleColor = rippleColor;
        invalidate();
    }

    /**
     * set stroke width
     * @param strokeWidth stroke width
     */
    public void setStrokeWidth(float strokeWidth) {
        // This lasts only until the next onSizeChanged, which recomputes the stroke from
        // strokeWidthRatio.
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    /**
     * set stroke width ratio
     * @param strokeWidthRatio ratio of the view width
     */
    public void setStrokeWidthRatio(float strokeWidthRatio) {
        // Used only by onSizeChanged, so it has no effect until the view is next resized.
        this.strokeWidthRatio = strokeWidthRatio;
    }

    /**
     * set underlay color
     *
     * @param underlayColor color value
     */
    public void setUnderlayColor(int underlayColor) {
        this.underlayColor = underlayColor;
        invalidate();
    }

    /**
     * Receives animated progress values from animateTo.
     */
    public interface OnProgressListener {

        void onProgress(int progress);
    }

    /**
     * Receives the wrapped target value when an animateTo animation ends.
     */
    public interface OnAnimationEndListener {

        void onEnd(int progress);
    }

}
