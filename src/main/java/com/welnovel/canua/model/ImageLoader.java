/*
 * Downloads an image on a new background thread, decodes it into a Bitmap and reports back through
 * the callback. The callback runs on that background thread and receives the loader itself on
 * success or null on failure. When the link or its image address is missing, null is reported at
 * once on the calling thread.
 */
package com.welnovel.canua.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welnovel.canua.model2.ImageLink;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoader {


    public interface Callback {
        void onLoaded(ImageLoader imageLoader);
    }

    private Bitmap bitmap = null;
    private String url;

    private boolean initialized = true;

    public ImageLoader(final ImageLink link, final Callback callback) {
        if (link == null || link.getImgUrl() == null) {
            callback.onLoaded(null);
        } else {
            // url holds the link's getLink value, while the download itself uses getImgUrl.
            this.url = link.getLink();

            final ImageLoader self = this;
            Thread buildThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ImageLoader selfImageLoader = null;
                    try {
                        URL url = new URL(link.getImgUrl());
                        try (InputStream in = url.openConnection().getInputStream()) {
                            // decodeStream returns null for data it cannot decode, and in that
                            // case the loader is still reported with a null bitmap.
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                        selfImageLoader = self;
                    } catch (MalformedURLException ex) {
                        Log.e("AdvertisementData", "Exception: " + ex.toString());

                    } catch (Exception ex) {
                        Log.e("AdvertisementData", "Loading image failed: " + ex.toString());
                    }
                    // Reports null when loading failed
                    callback.onLoaded(selfImageLoader);
                }
            });
            buildThread.start();
        }
    }


    /**
     * The created loader can be reached only through the callback.
     */
    public static void load(ImageLink link, Callback callback) {
        new ImageLoader(link, callback);

    }
    public String getUrl() {
        return url;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
