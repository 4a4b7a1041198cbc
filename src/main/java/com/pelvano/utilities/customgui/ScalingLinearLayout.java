package com.pelvano.utilities.customgui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelvano.utilities.Scale;

/**
 * Scales itself and its children once, on the first draw, by the ratio of its laid-out size to the
 * size it measured after inflation.
 */
public class ScalingLinearLayout extends LinearLayout {

    /**
     * Base width.
     */
    int baseWidth;

    /**
     * Base height.
     */
    int baseHeight;

    /**
     * Horizontal scale factor.
     */
    float scaleX;

    /**
     * Vertical scale factor.
     */
    float scaleY;

    /**
     * Process already scaled.
     */
    boolean alreadyScaled;

    /**
     * Working width.
     */
    int expectedWidth;
    /**
     * Working height.
     */
    int expectedHeight;

    /**
     * Constructor.
     *
     * @param context
     *            Application context
     * @param attrs
     *            Attributes
     */
    public ScalingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        alreadyScaled = false;
    }

    /**
     * Constructor.
     *
     * @param context
     *            Application context
     */
    public ScalingLinearLayout(Context context) {
        super(context);
        setWillNotDraw(false);
        alreadyScaled = false;
    }

    @Override
    public void onFinishInflate() {
        // Store base measurements
        measure(640, 330);
        // These base sizes are the divisors on first draw; a zero base gives an infinite or NaN
        // factor.
        this.baseWidth = this.getMeasuredWidth();
        this.baseHeight = this.getMeasuredHeight();
        // We may be recreating the instance of the class, apply scale to
        // children
        if (alreadyScaled) {
            // With alreadyScaled set, the stored factors are reapplied to the newly inflated
            // children.
            Scale.scaleViewAndChildren(this, this.scaleX, this.scaleY, 0);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();
        float scaleX;
        float scaleY;
        // Scale layout
        if (!alreadyScaled) {
            // Example: laid out 1280 px wide over a base width of 640 gives scaleX 2.0.
            scaleX = (float) width / this.baseWidth;
            if (alreadyScaled) {
                if (width != this.expectedWidth) {
                    scaleX = (float) width / this.expectedWidth;
                }
            }
            scaleY = (float) height / this.baseHeight;
            if (alreadyScaled) {
                if (height != this.expectedHeight) {
                    scaleY = (float) height / this.expectedHeight;
                }
            }
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            // This first draw only scales and does not call super.draw, so nothing is painted on
            // that pass.
            Scale.scaleViewAndChildren(this, this.scaleX, this.scaleY, 0);
            // Scaling happens once; later draws just paint.
            alreadyScaled = true;
            this.expectedWidth = width;
            this.expectedHeight = height;
        } else
            super.draw(canvas);
    }

    /**
     * Return horizontal scale factor.
     *
     * @return Horizontal factor
     */
    @Override
    public float getScaleX() {
        // Returns the layout factor, not the view's transform property, and stays 0 until the
        // first draw.
        return this.scaleX;
    }

    /**
     * Return vertical scale factor.
     *
     * @return Vertical factor
     */
    @Override
    public float getScaleY() {
        return this.scaleY;
    }

    /**
     * Return scale.
     *
     * @return Minimum scale factor
     */
    public float getScale() {
        // The smaller factor lets uniform scaling fit both sides; 2.0 and 1.5 give 1.5.
        return Math.min(this.scaleX, this.scaleY);
    }

}
