/*
 * Stateless static helpers: a test for a null or empty string, and a conversion from dp to pixels.
 */
package com.melvarex.utils;

import android.content.Context;

public final class Utils {

    private Utils() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmptyString(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Scales by the display's density; for example, 150dp at density 2.0 gives 300px.
     */
    public static int convertDpToPx(Context context, int dp) {
        // Math.round rounds half up, so 3dp at density 1.5 gives 4.5 and becomes 5px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
