/*
 * Supplies the view that a camera draws its preview into.
 */
package com.belritra.base.camera;

import android.view.View;

/**
 * The view that shows the camera preview; the camera2 camera takes a TextureView.
 */
public interface SbIVideoPreview {
    View getView();
}
