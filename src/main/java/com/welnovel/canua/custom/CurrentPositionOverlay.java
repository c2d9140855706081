/*
 * Shows the user's current position on the map as one icon. The icon is scaled to the screen
 * height once, at construction, and drawIcon then places that icon at each new point.
 */
package com.welnovel.canua.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovel.canua.R;

public class CurrentPositionOverlay extends org.osmdroid.views.overlay.IconOverlay implements MapOverlayManager.CacheKeyProvider {

	private Drawable icon;

	/**
	 * ctx must be an AppCompatActivity, because it is cast to one to read the display metrics.
	 */
	public CurrentPositionOverlay(Context ctx)
	{
		DisplayMetrics dm = new DisplayMetrics();
		AppCompatActivity activity = (AppCompatActivity) ctx;

		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		Bitmap bitmapOrg = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.current_location_ios);

		// The side length follows the screen height in integer math: a screen 1920 pixels high
		// gives 70*1920/1280 = 105 pixels square.
		int newWidth = 70 * dm.heightPixels / 1280;
		int newHeight = 70 * dm.heightPixels / 1280;

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapOrg, newWidth, newHeight, false);

		icon = new BitmapDrawable(ctx.getResources(), scaledBitmap);
	}

	@Override
	public String getCacheKey() {
		return "CurrentPositionIcon";
	}

	public void drawIcon(org.osmdroid.api.IGeoPoint geoPoint)
	{
		set(geoPoint, icon);
	}

}
