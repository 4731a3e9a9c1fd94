/*
 * Draws the logo drawable over the camera preview, either inside the viewfinder rect's bottom
 * right corner or centred under the rect near the bottom of the view, kept 8 dp clear of the edges
 * it sits against.
 */
package com.belritra.barcodepicker.internal.gui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.belritra.barcodepicker.R;
import com.belritra.base.system.SbSystemUtils;

/**
 * The logo drawn over the camera preview.
 */
public class BelritraLogo {

    private static final int MARGIN_DP = 8;

    private final Drawable mLogo;

    /**
     * @param isLegacy whether the legacy viewfinder shows it; both draw the same art.
     */
    public BelritraLogo(Context context, boolean isLegacy) {
        // Loaded once with the context's theme and reused for every draw at its intrinsic size.
        mLogo = context.getResources().getDrawable(R.drawable.belritra_logo, context.getTheme());
    }

    /**
     * Draws the logo in the bottom right corner inside the viewfinder rect when embedded, else
     * centred under it near the bottom of the view.
     */
    public void draw(Context context, Canvas canvas, int viewHeight, Rect viewfinder,
                     boolean embedInViewfinderRect) {
        int margin = SbSystemUtils.pxFromDp(context, MARGIN_DP);
        int width = mLogo.getIntrinsicWidth();
        int height = mLogo.getIntrinsicHeight();
        int left;
        int bottom;
        if (embedInViewfinderRect) {
            // Example at density 1, where the margin is 8 px: with right 950 and bottom 1400, the
            // logo's right edge lands at 942 and its bottom at 1392.
            left = viewfinder.right - margin - width;
            bottom = viewfinder.bottom - margin;
        } else {
            // Integer halving means an odd width puts the extra pixel right of centre.
            left = viewfinder.centerX() - width / 2;
            bottom = viewHeight - margin;
        }
        mLogo.setBounds(left, bottom - height, left + width, bottom);
        mLogo.draw(canvas);
    }
}
