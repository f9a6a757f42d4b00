/*
 * Draws a ring fitted to a square. The constructor gives both paints the same density-scaled
 * stroke. setProgress stores the sweep and calls invalidate so that onDraw runs again. onDraw
 * draws the grey ring first and the blue arc over it.
 */
package ru.dravera.hpsp.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress: a grey ring with an arc drawn clockwise from the top over as many degrees as
 * the progress holds (0 to 360).
 */
public class ProgressWheel extends View {
    private static final float RIM_WIDTH_DP = 12f;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels: at density 2.0 the stroke is 24 px wide.
        float rimWidth = RIM_WIDTH_DP * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(rimWidth);
        barPaint.setColor(Color.rgb(0x33, 0x99, 0xcc));
    }

    /**
     * Values outside 0..360 are clamped.
     */
    public void setProgress(int degrees) {
        // Example: 400 is stored as 360, a full arc.
        progress = Math.max(0, Math.min(360, degrees));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The square is inset by half the stroke because a stroke is centred on the oval's edge
        // and would otherwise be cut by the view bounds.
        float half = rimPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centres the square within the content area: a 300 by 200 area with no padding gives size
        // 200, left 50 and top 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        bounds.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
