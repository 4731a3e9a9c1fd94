/*
 * Builds a ViewFinder from plain string settings and renders it into a bitmap of a given size at a
 * given display rotation. When run as a test, it writes that bitmap as a PNG. ViewFinderTest
 * reuses viewFinder and draw to build and check its cases. Settings arrive as system properties,
 * and an unset one becomes null and leaves the default in place.
 */
package com.belritra.barcodepicker.internal.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Start: draws the viewfinder into a PNG. -Dsize=WxH -Drotation=0|90|180|270 (the display's)
 * -Dportrait=L,T,R,B -Dlandscape=L,T,R,B -Dcolor=#RRGGBB -Drecognized=#RRGGBB -Dactive=true
 * -Dradius=DP -Dline=DP -Dout=FILE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewFinderExample {

    /** Draws the viewfinder for a view of this size on a display at this rotation. */
    static Bitmap draw(ViewFinder viewFinder, String size, String rotation) {
        Context context = RuntimeEnvironment.getApplication();
        String[] wh = size.split("x");
        int width = Integer.parseInt(wh[0]);
        int height = Integer.parseInt(wh[1]);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Robolectric's display takes Surface's rotation index, so degrees are divided by 90; for
        // example, 270 becomes 3.
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Integer.parseInt(rotation) / 90);
        // No layout pass runs here, so the view's size is passed in directly before drawing.
        viewFinder.onSizeChanged(width, height, 0, 0);
        // A new ARGB_8888 bitmap is fully transparent, which is why the tests read 0 wherever
        // nothing was drawn.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        viewFinder.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A viewfinder set up from these settings; a setting left out keeps its default. */
    static ViewFinder viewFinder(String portrait, String landscape, String color, String recognized,
                                 String active, String radius, String line) {
        ViewFinder viewFinder = new ViewFinder(Robolectric.buildActivity(Activity.class).get(), false);
        if (portrait != null) {
            viewFinder.setPortraitRect(rect(portrait));
        }
        if (landscape != null) {
            viewFinder.setLandscapeRect(rect(landscape));
        }
        if (color != null) {
            viewFinder.setColor(Color.parseColor(color));
        }
        if (recognized != null) {
            viewFinder.setRecognizedColor(Color.parseColor(recognized));
        }
        if (radius != null) {
            // Radius and line width are given in dp; the view turns the line width into px, so 2
            // dp becomes 6 px at xxhdpi.
            viewFinder.setCornerRadius(Integer.parseInt(radius));
        }
        if (line != null) {
            viewFinder.setLineWidth(Integer.parseInt(line));
        }
        // This is always called, and Boolean.parseBoolean(null) is false, so leaving active unset
        // makes the view inactive.
        viewFinder.setActive(Boolean.parseBoolean(active));
        return viewFinder;
    }

    /**
     * Expects four comma-separated fractions of the view, in the order left, top, right, bottom;
     * 0.1,0.2,0.5,0.6 on a 1000x1000 view covers 100,200 to 500,600.
     */
    private static RectF rect(String edges) {
        String[] e = edges.split(",");
        return new RectF(Float.parseFloat(e[0]), Float.parseFloat(e[1]), Float.parseFloat(e[2]),
                Float.parseFloat(e[3]));
    }

    @Test
    public void run() throws Exception {
        ViewFinder viewFinder = viewFinder(System.getProperty("portrait"),
                System.getProperty("landscape"), System.getProperty("color"),
                System.getProperty("recognized"), System.getProperty("active"),
                System.getProperty("radius"), System.getProperty("line"));
        Bitmap bitmap = draw(viewFinder, System.getProperty("size", "1080x1920"),
                System.getProperty("rotation", "0"));
        String out = System.getProperty("out", "target/viewfinder.png");
        // The stream is closed even if compress throws.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // Read after draw, once the size and rotation have been applied.
        Rect rect = viewFinder.getAbsoluteRect();
        System.out.println("drew in " + rect.toShortString() + ", wrote " + out);
    }
}
