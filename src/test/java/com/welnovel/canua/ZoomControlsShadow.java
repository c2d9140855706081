package com.welnovel.canua;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's ZoomButtonsController makes no controls, and the map's built-in zoom buttons
 * call these setters: they do nothing here, as a phone shows no change until the map is touched.
 */
@Implements(ZoomButtonsController.class)
public class ZoomControlsShadow extends ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
