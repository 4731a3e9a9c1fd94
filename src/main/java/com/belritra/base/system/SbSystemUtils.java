/*
 * Static helpers for display metrics: dp-to-pixel conversion, and the display rotation in the
 * degree convention the camera code uses.
 */
package com.belritra.base.system;

import android.content.Context;
import android.view.WindowManager;

public final class SbSystemUtils {

    private SbSystemUtils() {
    }

    /**
     * Convert a dp value to pixels with the display density, e.g. 100 dp gives 275 px at 2.75.
     */
    public static int pxFromDp(Context context, int dp) {
        // Math.round rounds half up, so 3 dp at density 2.5 is 7.5, which becomes 8 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Display rotation in degrees, counted so that the natural upright rotation gives 90: a
     * portrait phone is at 90 or 270, and at 90 the camera texture is not turned. Surface's
     * ROTATION_0, 90, 180 and 270 give 90, 0, 270 and 180.
     */
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Starting from 450, which is 360 plus 90, keeps the value positive before the modulo for
        // every rotation from 0 to 3.
        return (450 - 90 * rotation) % 360;
    }
}
