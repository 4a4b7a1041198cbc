/*
 * Draws a full rim and, over it, an arc whose sweep in degrees equals the progress counter;
 * resetCount and incrementProgress change the counter and ask for a redraw, and onDraw rebuilds
 * the bounds from the current size on every pass.
 */
package com.pelvano.utilities.customgui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelvano.utilities.R;

/**
 * A ring whose arc grows one degree at each incrementProgress, from the top, clockwise.
 */
public class ProgressWheel extends View {

    private int progress = 0;
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
        // Defaults are raw pixels, used when the layout sets no value.
        float rimWidth = a.getDimension(R.styleable.ProgressWheel_rimWidth, 4);
        float barWidth = a.getDimension(R.styleable.ProgressWheel_barWidth, 8);
        rimPaint.setColor(a.getColor(R.styleable.ProgressWheel_rimColor, Color.LTGRAY));
        barPaint.setColor(a.getColor(R.styleable.ProgressWheel_barColor, Color.BLUE));
        a.recycle();
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
    }

    public void resetCount() {
        progress = 0;
        // invalidate only schedules onDraw, so this must be called on the UI thread.
        invalidate();
    }

    public void incrementProgress() {
        // Nothing caps the count; at 360 and above drawArc covers the whole ring.
        progress++;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the wider stroke keeps both strokes inside the view: at 100 x 100 with no padding
        // and an 8 px bar, the oval spans 4 to 96.
        float inset = Math.max(rimPaint.getStrokeWidth(), barPaint.getStrokeWidth()) / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // Drawn after the rim so it lies on top; progress 90 ends the arc at the right-hand side.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
