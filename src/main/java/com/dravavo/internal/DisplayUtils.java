/*
 * Converts dp to pixels with the screen density and rounds to the nearest int; e.g. 50 dp at
 * density 2.0 gives 100 px.
 */
package com.dravavo.internal;

import android.content.Context;

public class DisplayUtils {

    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
