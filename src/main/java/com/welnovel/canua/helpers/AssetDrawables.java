/*
 * Opens a named file from the app's assets and decodes it into a Drawable, returning null when the
 * asset cannot be opened; the finally block closes the stream whether or not decoding succeeded.
 */
package com.welnovel.canua.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class AssetDrawables {

    /**
     * Load image from app assets.
     */
    public static Drawable loadAssetDrawable(Context ctx, String name) {
        InputStream is = null;
        try {
            AssetManager assets = ctx.getAssets();
            is = assets.open(name);
            return Drawable.createFromStream(is, null);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
