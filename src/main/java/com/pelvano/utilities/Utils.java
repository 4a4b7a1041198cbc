package com.pelvano.utilities;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

public class Utils {
  /**
   * Method checks if the String received as parameter is a valid email.
   * @param target : CharSequence
   * @return : boolean true if it is a valid email.
   */
  public static final boolean isValidEmail(CharSequence target) {
    // Null or empty input returns false before the pattern is applied.
    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
  }

    /**
     *
     * Converts an integer value given in dp units to pixel units
     *
     * @param context<br/>
     * the context needed to retrieve the Display Metrics
     *
     * @param valueInDpUnits<br/>
     * the value, given in dp units, for which you want to get the correspondent value in px
     *
     * @return<br/>
     * the value converted in px units
     */
    public static final int getPixelFromDPValue(Context context, double valueInDpUnits) {

        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        int pixelValue = (int) (valueInDpUnits * scale + 0.5f);

        return pixelValue;
    }

    /**
     * When on the motion event is generated at the x and y coordinate passed, this function checks if they
     * intersect with the input view
     *
     * @param x
     * @param y
     * @param view:
     * the view to verify if it intersects with the motion event
     *
     * @return<br/>
     * true if x and y intersect with input view.
     */
    public static boolean isPointInsideView(float x, float y, View view) {

        Rect hitRect = new Rect();
        // The drawing rect is in the view's own coordinates, offset by its scroll. x and y must
        // therefore be relative to the view, as MotionEvent.getX/getY are, not screen coordinates.
        view.getDrawingRect(hitRect);

        // Fractions are truncated toward zero before the test.
        return hitRect.contains((int) x, (int) y);

    }
}
