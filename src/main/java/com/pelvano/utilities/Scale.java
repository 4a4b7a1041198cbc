/*
 * Multiplies a view's fixed layout sizes, margins, padding and text size by the given factors,
 * then repeats this down the tree, parents before children; calling it twice on the same tree
 * scales it twice.
 */
package com.pelvano.utilities;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Scale {

    /**
     * Scales the size, margins, padding and text size of the view, then of its children, depth
     * being how far below the first view it stands. Text follows the smaller factor so it fits.
     */
    public static void scaleViewAndChildren(View root, float scaleX, float scaleY, int depth) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        if (params != null) {
            // MATCH_PARENT and WRAP_CONTENT are negative and 0 stays 0, so only fixed sizes
            // change.
            if (params.width > 0) {
                // The cast truncates: 15 px times 1.5 gives 22, not 23.
                params.width = (int) (params.width * scaleX);
            }
            if (params.height > 0) {
                params.height = (int) (params.height * scaleY);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins((int) (margins.leftMargin * scaleX), (int) (margins.topMargin * scaleY),
                        (int) (margins.rightMargin * scaleX), (int) (margins.bottomMargin * scaleY));
            }
            // Setting the params back asks the view for a new layout.
            root.setLayoutParams(params);
        }
        root.setPadding((int) (root.getPaddingLeft() * scaleX), (int) (root.getPaddingTop() * scaleY),
                (int) (root.getPaddingRight() * scaleX), (int) (root.getPaddingBottom() * scaleY));
        if (root instanceof TextView) {
            TextView textView = (TextView) root;
            // getTextSize is in pixels, so the new size is set in pixels too; with scaleX 2 and
            // scaleY 1.5, a 10 px text becomes 15 px.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * Math.min(scaleX, scaleY));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                scaleViewAndChildren(group.getChildAt(i), scaleX, scaleY, depth + 1);
            }
        }
    }
}
