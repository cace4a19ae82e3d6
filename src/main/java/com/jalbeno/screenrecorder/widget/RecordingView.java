/*
 * Draws a circular recording indicator from one stroke-only paint: an outer ring, a small centre
 * ring and two pairs of opposite 80 degree arcs, sized from the smaller measured side. Stroke
 * width and colour come from XML attributes or the setters, which trigger a redraw. A prebuilt
 * rotate animation around the view centre lets startSpinning turn the whole drawing continuously
 * until stopSpinning clears it.
 */
package com.jalbeno.screenrecorder.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.jalbeno.screenrecorder.R;

public class RecordingView extends View {

    // Size
    private float size = 0;

    // Padding
    private float padding = 0;

    // Paints
    private Paint paint;

    // Stroke width
    private float strokeSize;

    // Stroke color
    private int strokeColor;

    // Rotate animation
    RotateAnimation rotateAnimation;

    // RectF
    RectF outerArcBounds = new RectF();

    RectF innerArcBounds = new RectF();

    public RecordingView(Context context) {
        this(context, null);
    }

    public RecordingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The square side is the smaller dimension, and drawing uses only this value, so a 120 by
        // 90 view draws in its top-left 90 by 90 area.
        if (getMeasuredWidth() > getMeasuredHeight()) {
            size = getMeasuredHeight();
        } else {
            size = getMeasuredWidth();
        }
        // The fixed 5 px inset keeps the outer ring's stroke inside the bounds and also sets the
        // centre ring's radius.
        padding = 5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Draw outer circle
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeSize);
        // With size 90 the outer ring has radius 40 around (45, 45) and the centre ring radius 5.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - padding, paint);

        paint.setStrokeWidth(strokeSize);
        canvas.drawCircle(size / 2f, size / 2f, padding, paint);

        paint.setStrokeWidth(strokeSize);
        // Outer arcs sit at radius size/3 and inner arcs at size/4, so size 90 gives radii 30 and
        // 22.5; each pair covers 0 to 80 and 180 to 260 degrees, with no wedge lines since
        // useCenter is false.
        outerArcBounds.set(size / 2f - size / 3f,
                size / 2f - size / 3f,
                size / 2f + size / 3f,
                size / 2f + size / 3f);
        canvas.drawArc(outerArcBounds, 0, 80, false, paint);
        canvas.drawArc(outerArcBounds, 180, 80, false, paint);

        // Draw inner arcs
        innerArcBounds.set(size / 2f - size / 4f,
                size / 2f - size / 4f,
                size / 2f + size / 4f,
                size / 2f + size / 4f);
        canvas.drawArc(innerArcBounds, 0, 80, false, paint);
        canvas.drawArc(innerArcBounds, 180, 80, false, paint);
        canvas.restore();
    }

    private void init(Context context, AttributeSet attrs) {
        // Styleable
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RecordingView);
        // Stroke defaults to 2 px and colour to opaque white.
        strokeSize = attributes.getDimension(R.styleable.RecordingView_recordingSize, 2f);
        strokeColor = attributes.getColor(R.styleable.RecordingView_recordingColor, Color.WHITE);
        attributes.recycle();

        // Paint
        paint = new Paint();
        paint.setAntiAlias(true);
        // Stroke style makes every circle and arc an outline rather than a filled shape.
        paint.setStyle(Paint.Style.STROKE);

        // Rotate animation
        rotateAnimation = new RotateAnimation(
                0,
                360,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f
        );
        // Infinite repeats with a linear interpolator give a constant spin speed with no easing at
        // each turn; pivot values of 0.5 relative to self rotate about the view centre.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setFillAfter(true);
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public void setStrokeSize(float strokeSize) {
        this.strokeSize = strokeSize;
        invalidate();
    }

    public void startSpinning() {
        // Clearing first restarts the spin from zero instead of stacking on a running animation;
        // each turn takes 1500 ms.
        stopSpinning();
        rotateAnimation.setDuration(1500);
        startAnimation(rotateAnimation);
    }

    public void stopSpinning() {
        clearAnimation();
    }
}
