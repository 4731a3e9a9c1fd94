/*
 * Draws the viewfinder indicator as a rounded outline along the viewfinder rect, in the recognized
 * colour while active and the normal colour otherwise; the rect, sizes and colours come from
 * ViewFinderBase.
 */
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The viewfinder whose indicator is the rect's rounded outline, in the recognized colour while
 * active.
 */
public class ViewFinder extends ViewFinderBase {

    /**
     * Reused by every draw, which is safe because style, width and colour are all set again before
     * each use.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewFinder(Context context, boolean isLegacy) {
        super(context, isLegacy);
    }

    public ViewFinder(Context context, boolean isLegacy, ViewFinderBase viewFinder) {
        super(context, isLegacy, viewFinder);
    }

    @Override
    void drawIndicatorInRect(Context context, Canvas canvas, Rect viewfinder) {
        // The line width is stored in px, the corner radius in dp.
        float radius = pxFromDp(getCornerRadius());
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getLineWidth());
        mPaint.setColor(isActive() ? getRecognizedColor() : getColor());
        // The stroke is centred on the rect's edge, so a 6 px line covers about 3 px on either
        // side of it.
        canvas.drawRoundRect(new RectF(viewfinder), radius, radius, mPaint);
    }
}
