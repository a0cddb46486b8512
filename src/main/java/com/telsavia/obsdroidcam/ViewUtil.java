/*
 * Pads views by the system window insets so their content stays clear of the bars.
 */
package com.telsavia.obsdroidcam;

import android.view.View;

public abstract class ViewUtil {
    /**
     * Keeps a list clear of the system bars: pads the view by the window insets it is given.
     */
    public static void adjustView(View view) {
        if (view == null)
            return;
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            // Top padding stays 0, and the insets are returned unconsumed, so child views still
            // receive them.
            v.setPadding(insets.getSystemWindowInsetLeft(), 0,
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
    }
}
