/*
 * Draws a 270-degree arc with its gap at the bottom: a faint full-length track, then an arc in
 * textColor whose sweep is proportional to progress. The progress number is centred in the view,
 * with a smaller percent sign after it. Every setter stores its value and calls invalidate, so the
 * next onDraw picks it up. Sizes are in pixels, and spToPx converts scaled units for callers.
 */
package com.tools.netgel.blueway.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * An open arc that fills with the progress (0 to 100), with the percentage in its middle.
 */
public class ArcProgressBar extends View {

    private static final float ARC_ANGLE = 270f;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float strokeWidth = 10f;
    private float textSize = 40f;
    private float suffixTextSize = 15f;
    private int textColor = Color.WHITE;
    private int progress = 0;

    public ArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public static float spToPx(Resources resources, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Progress is clamped, so 150 draws as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public void setSuffixTextSize(float suffixTextSize) {
        this.suffixTextSize = suffixTextSize;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = strokeWidth / 2f;
        // Insetting by half the stroke keeps the stroke, which is centred on the oval's edge,
        // inside the view.
        rect.set(half, half, getWidth() - half, getHeight() - half);
        // Android measures angles clockwise from 3 o'clock. The start is 270 - 135 = 135 degrees
        // (lower left), and a 270-degree sweep ends at 45 degrees (lower right), leaving the gap
        // at the bottom.
        float startAngle = 270f - ARC_ANGLE / 2f;
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(Color.argb(80, 255, 255, 255));
        canvas.drawArc(rect, startAngle, ARC_ANGLE, false, arcPaint);
        arcPaint.setColor(textColor);
        // Example: progress 40 sweeps 270 * 40 / 100 = 108 degrees.
        canvas.drawArc(rect, startAngle, ARC_ANGLE * progress / 100f, false, arcPaint);

        String text = String.valueOf(progress);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        float textWidth = textPaint.measureText(text);
        // ascent is negative, so subtracting the mean of descent and ascent centres the text's
        // height on the view's middle.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        float x = (getWidth() - textWidth) / 2f;
        canvas.drawText(text, x, baseline, textPaint);
        textPaint.setTextSize(suffixTextSize);
        // The sign is drawn at x + textWidth on the same baseline, so it sits right after the
        // number.
        canvas.drawText("%", x + textWidth, baseline, textPaint);
    }
}
