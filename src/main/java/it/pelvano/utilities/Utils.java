/*
 * Static helpers for email validation, dp-to-pixel conversion and testing whether a point lies
 * inside a view.
 */
package it.pelvano.utilities;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

public class Utils {
	/*
	 * START methods using AndroidSDK
	 */
	public final static boolean isValidEmail(CharSequence target) {
	    if (TextUtils.isEmpty(target)) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	/*
	 * END methods using AndroidSDK
	 */
	
	/*
	 * START methods about UI tweaking
	 */
	
    public static final int getPixelFromDPValue(Context context, double dpValue) {
        final float scale =     context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to nearest: 3 dp at density 1.5
        // gives 4.5 + 0.5 = 5.0, so 5 pixels.
        int pixels = (int) ((dpValue) * scale + 0.5);
        return pixels;
    }
    /*
     * END methods about UI tweaking
     */
    
    public static boolean isPointInsideView(float x, float y, View view) {
			Rect rect = new Rect();
			// getDrawingRect starts at the view's scroll offset and spans its width and height, so
			// x and y must be in the view's own coordinates, not the screen's.
			view.getDrawingRect(rect);
		     return rect.contains((int)x, (int)y);
		}
}
