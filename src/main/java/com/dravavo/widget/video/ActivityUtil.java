/*
 * Finds the Activity a context belongs to by unwrapping ContextWrapper layers.
 */
package com.dravavo.widget.video;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ActivityUtil {

    /**
     * The Activity behind a context, or null when there is none.
     */
    public static Activity getActivity(Context context) {
        // Follows base contexts until it reaches an Activity; a context that is not a wrapper, or
        // null, ends the loop, and the method then returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
