/*
 * Holds the shared state and drawing order for a barcode viewfinder overlay: a subclass supplies
 * only drawIndicatorInRect, while this base keeps colors, line width, the active flag and two
 * rectangles given as fractions of the view size, one per display orientation. The owning view
 * must pass its size through onSizeChanged before draw, which converts the rectangle matching the
 * current display rotation to pixels, draws the logo and then the indicator on top. A viewfinder
 * passed to the constructor hands over its indicator flag, colors, rectangles and active state.
 */
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.belritra.barcodepicker.internal.gui.view.BelritraLogo;
import com.belritra.base.system.SbSystemUtils;

public abstract class ViewFinderBase {

    private Context mContext;

    private boolean mShouldDrawLogo = true;
    private boolean mShouldDrawIndicator;
    private boolean mIsLegacy;
    private boolean mActive;

    private int mViewWidth;
    private int mViewHeight;
    private int mCornerRadius;
    private int mColor;
    private int mRecognizedColor;
    private int mLineWidth;

    private RectF mPortraitRect;
    private RectF mLandscapeRect;

    /**
     * Pixels per dp, found once from the pixel size of 100 dp; pxFromDp multiplies by it.
     */
    private float mPxFromDpFactor = 0;

    protected final BelritraLogo mLogo;

    public ViewFinderBase(Context context, boolean isLegacy) {
        this(context, isLegacy, null);
    }

    public ViewFinderBase(Context context, boolean isLegacy,
                          ViewFinderBase viewFinder) {
        mContext = context;
        mIsLegacy = isLegacy;

        // Must be set before restoreDefaults, since setLineWidth converts through this factor and
        // would get 0 px while it is still 0. If 100 dp maps to 300 px the factor is 3.0, so the
        // default 1 dp line becomes 3 px.
        mPxFromDpFactor = SbSystemUtils.pxFromDp(context, 100) * 0.01f;
        mLogo = new BelritraLogo(context, isLegacy);
        restoreDefaults();

        // Runs after the defaults so the other viewfinder's values overwrite them; corner radius,
        // line width and the logo flag are not handed over and keep their defaults here.
        if (viewFinder != null) {
            viewFinder.setPropertiesOnViewfinder(this);
        }
    }

    /**
     * Convert a dp value to its pixel representation for the context of the base.
     *
     * @param dp Value in dp.
     * @return Value in px.
     */
    protected int pxFromDp(int dp) {
        // Rounds rather than truncates: with a factor of 2.625, 1 dp gives 2.625 and becomes 3 px.
        return Math.round(mPxFromDpFactor * dp);
    }

    protected boolean isLegacy() {
        return mIsLegacy;
    }

    void setShouldDrawLogo(boolean shouldDrawLogo) {
        mShouldDrawLogo = shouldDrawLogo;
    }

    public void setShouldDrawIndicator(boolean shouldDrawIndicator) {
        mShouldDrawIndicator = shouldDrawIndicator;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    protected void restoreDefaults() {
        mViewWidth = 0;
        mViewHeight = 0;
        // Fractions of the view width and height; these are assigned directly and skip the 0.03 to
        // 0.97 clamp, though both already lie inside it.
        mPortraitRect = new RectF(1f - 0.95f, 0.3f, 0.95f, 0.7f);
        mLandscapeRect = new RectF(1f - 0.8f, 0.3f, 0.8f, 0.7f);
        setShouldDrawIndicator(true);
        setColor(Color.WHITE);
        setRecognizedColor(Color.rgb(0x39, 0xc0, 0xcc));
        // Stored as given with no dp conversion, unlike the line width.
        setCornerRadius(10);
        setLineWidth(1);
        setActive(false);
    }

    protected void setPropertiesOnViewfinder(ViewFinderBase viewfinder) {
        viewfinder.setShouldDrawIndicator(mShouldDrawIndicator);
        viewfinder.setColor(mColor);
        viewfinder.setRecognizedColor(mRecognizedColor);
        // Hands over the same RectF objects, so both viewfinders then share them and an edit
        // through one shows in the other.
        viewfinder.setPortraitRect(mPortraitRect);
        viewfinder.setLandscapeRect(mLandscapeRect);
        viewfinder.setActive(mActive);
    }

    /**
     * Until this runs, and again after restoreDefaults, width and height are 0, so getAbsoluteRect
     * yields an empty rect at the origin.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mViewWidth = w;
        mViewHeight = h;
    }

    public RectF getPortraitRect() {
        return mPortraitRect;
    }

    public void setPortraitRect(RectF rect) {
        mPortraitRect = resizeRectToWithinScreen(rect);
    }

    public RectF getLandscapeRect() {
        return mLandscapeRect;
    }

    public void setLandscapeRect(RectF rect) {
        mLandscapeRect = resizeRectToWithinScreen(rect);
    }

    /**
     * Clamps each edge in place on the caller's RectF and returns that same object, so the passed
     * rect itself changes; a left of 0.01 becomes 0.03 and a right of 1.0 becomes 0.97, with one
     * warning logged if any edge moved.
     */
    private RectF resizeRectToWithinScreen(RectF rect) {
        boolean adjust = false;
        if (rect.left < 0.03f) {
            rect.left = 0.03f;
            adjust = true;
        }
        if (rect.top < 0.03f) {
            rect.top = 0.03f;
            adjust = true;
        }
        if (rect.right > 0.97f) {
            rect.right = 0.97f;
            adjust = true;
        }
        if (rect.bottom > 0.97f) {
            rect.bottom = 0.97f;
            adjust = true;
        }
        if (adjust) {
            Log.w("BelritraSDK",
                    "Viewfinder can not be resized to anything larger "
                            + "than its super view.");
        }
        return rect;
    }

    public boolean shouldEmbedLogoInViewfinderRect() {
        // Legacy viewfinders never embed the logo in the frame, even when the logo is drawn.
        return mShouldDrawLogo && !mIsLegacy;
    }

    public void setLineWidth(int lineWidth) {
        // Takes dp and keeps px, so getLineWidth returns the converted value, not the one passed
        // in.
        mLineWidth = pxFromDp(lineWidth);
    }

    public int getLineWidth() {
        return mLineWidth;
    }

    public int getCornerRadius() {
        return mCornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        mCornerRadius = cornerRadius;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getRecognizedColor() {
        return mRecognizedColor;
    }

    public void setRecognizedColor(int recognizedColor) {
        mRecognizedColor = recognizedColor;
    }

    /**
     * Both parts use the same pixel rect; the indicator is drawn after the logo, so it lies on top
     * where they overlap.
     */
    public final void draw(Canvas canvas) {
        Rect viewfinder = getAbsoluteRect();
        if (mShouldDrawLogo) {
            mLogo.draw(mContext, canvas, mViewHeight, viewfinder,
                    shouldEmbedLogoInViewfinderRect());
        }
        if (mShouldDrawIndicator) {
            drawIndicatorInRect(mContext, canvas, viewfinder);
        }
    }

    protected Rect getAbsoluteRect() {
        // Display rotation in degrees
        int orientation = SbSystemUtils.getDisplayRotation(mContext);
        Rect rect;
        // Rotation 90 or 270 picks the portrait fractions; any other value picks the landscape
        // ones.
        if (orientation == 90
                || orientation == 270) {
            // Each edge is the fraction times the view size, truncated toward zero: with a 2000 px
            // height and a top of 0.3 the top edge is 600 px.
            rect = new Rect((int) (mPortraitRect.left * mViewWidth),
                    (int) (mPortraitRect.top * mViewHeight),
                    (int) (mPortraitRect.right * mViewWidth),
                    (int) (mPortraitRect.bottom * mViewHeight));
        } else {
            rect = new Rect((int) (mLandscapeRect.left * mViewWidth),
                    (int) (mLandscapeRect.top * mViewHeight),
                    (int) (mLandscapeRect.right * mViewWidth),
                    (int) (mLandscapeRect.bottom * mViewHeight));
        }
        return rect;

    }

    /**
     * Abstract method that will be called to draw the indicator.
     */
    abstract void drawIndicatorInRect(Context context, Canvas canvas,
                                      Rect viewfinder);

}
