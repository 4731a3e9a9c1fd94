/*
 * Checks ViewFinder's drawing and settings under Robolectric with native graphics, building each
 * view through ViewFinderExample and reading pixels from the drawn bitmap. At the default density
 * 1 dp is 1 px, so the margins and lines below are counted in pixels.
 */
package com.belritra.barcodepicker.internal.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewFinderTest {

    /**
     * The colour the logo art has at the pixel sampled in the first test.
     */
    private static final int LOGO = 0xFFF08C00;

    @Test
    public void drawsLogoThenOutlineInThePortraitRect() {
        ViewFinder viewFinder = ViewFinderExample.viewFinder(null, null, null, null, null, null, "4");
        // upright: the portrait rect, 50,600 to 950,1400
        Bitmap bitmap = ViewFinderExample.draw(viewFinder, "1000x2000", "0");
        // The top and left edges of the portrait rect carry the outline in the default colour,
        // while the inside and the area above stay transparent.
        assertEquals(Color.WHITE, bitmap.getPixel(500, 600));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 1000));
        assertEquals(0, bitmap.getPixel(500, 1000));
        // This pixel, 8 px in from the rect's right and bottom edges, lies inside the embedded
        // logo.
        assertEquals(LOGO, bitmap.getPixel(950 - 8 - 60, 1400 - 8 - 15));
        assertEquals(0, bitmap.getPixel(500, 500));
    }

    @Test
    public void settingsChangeWhatIsDrawn() {
        ViewFinder viewFinder = ViewFinderExample.viewFinder(null, "0.1,0.2,0.5,0.6", "#FF0000",
                "#00FF00", "true", "0", "6");
        // At 90 degrees the landscape rect is used.
        Bitmap bitmap = ViewFinderExample.draw(viewFinder, "1000x1000", "90");
        // active: the recognized colour, on the landscape rect 100,200 to 500,600, 6 px wide
        assertEquals(Color.GREEN, bitmap.getPixel(300, 202));
        assertEquals(Color.GREEN, bitmap.getPixel(100, 200));
        // 4 px inside the edge is past the 3 px inner half of the 6 px stroke.
        assertEquals(0, bitmap.getPixel(300, 206));
        viewFinder.setActive(false);
        // Redrawn on the same bitmap, so the inactive colour paints over the earlier green.
        viewFinder.draw(new android.graphics.Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(300, 202));
    }

    @Test
    public void rectsAreClampedInPlace() {
        ViewFinder viewFinder = ViewFinderExample.viewFinder(null, null, null, null, null, null, null);
        RectF rect = new RectF(-0.5f, 0.01f, 1.5f, 0.9f);
        viewFinder.setPortraitRect(rect);
        assertSame(rect, viewFinder.getPortraitRect());
        // Each edge is clamped to between 0.03 and 0.97, and the passed object itself is changed:
        // -0.5 and 0.01 become 0.03, 1.5 becomes 0.97, and 0.9 stays.
        assertEquals(new RectF(0.03f, 0.03f, 0.97f, 0.9f), rect);
    }

    @Test
    public void rotationPicksTheRect() {
        // the default landscape left, 0.19999999, truncates to 199
        String[][] cases = {{"0", "[50,600][950,1400]"}, {"180", "[50,600][950,1400]"},
                {"90", "[199,600][800,1400]"}, {"270", "[199,600][800,1400]"}};
        for (String[] c : cases) {
            ViewFinder viewFinder = ViewFinderExample.viewFinder(null, null, null, null, null, null, null);
            ViewFinderExample.draw(viewFinder, "1000x2000", c[0]);
            // The rotation serves as the failure message.
            assertEquals(c[0], c[1], viewFinder.getAbsoluteRect().toShortString());
        }
    }

    @Test
    public void copiesSettingsButNotRadiusOrLineWidth() {
        ViewFinder source = ViewFinderExample.viewFinder("0.1,0.1,0.9,0.5", null, "#FF0000",
                "#00FF00", "true", "20", "5");
        source.setShouldDrawIndicator(false);
        ViewFinder copy = new ViewFinder(Robolectric.buildActivity(Activity.class).get(), false, source);
        assertEquals(Color.RED, copy.getColor());
        assertEquals(Color.GREEN, copy.getRecognizedColor());
        assertTrue(copy.isActive());
        // The rects are shared rather than copied, so a later change to the source's rect shows in
        // the copy.
        assertSame(source.getPortraitRect(), copy.getPortraitRect());
        assertSame(source.getLandscapeRect(), copy.getLandscapeRect());
        // Radius and line width fall back to 10 and 1 instead of taking the source's 20 and 5.
        assertEquals(10, copy.getCornerRadius());
        assertEquals(1, copy.getLineWidth());
        Bitmap bitmap = ViewFinderExample.draw(copy, "100x100", "0");
        // The active copy does not draw green on the top edge at 50,10, so the indicator being
        // switched off carried over as well.
        assertFalse(bitmap.getPixel(50, 10) == Color.GREEN);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void lineWidthIsConvertedFromDp() {
        ViewFinder viewFinder = ViewFinderExample.viewFinder(null, null, null, null, null, null, "2");
        // xxhdpi is density 3, so 2 dp gives 6 px and 11 dp gives 33 px.
        assertEquals(6, viewFinder.getLineWidth());
        assertEquals(33, viewFinder.pxFromDp(11));
    }
}
