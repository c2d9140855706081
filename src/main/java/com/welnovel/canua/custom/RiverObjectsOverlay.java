/*
 * Shows a list of river object items as icons with a tap listener. It carries a cache key chosen
 * by the caller for MapOverlayManager.
 */
package com.welnovel.canua.custom;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class RiverObjectsOverlay<Item extends org.osmdroid.views.overlay.OverlayItem> extends org.osmdroid.views.overlay.ItemizedIconOverlay<Item> implements MapOverlayManager.CacheKeyProvider {

	private String cacheKey;
	
	public RiverObjectsOverlay(List<Item> list, String key, Context ctx, org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<Item> tappedListener) {
		super(list, tappedListener, ctx);
		
		// A null key is only logged, not rejected, so getCacheKey can return null.
		if (key == null)
			Log.e("RiverObjectsTile", "cacheKey should not be null!!!");
		
		cacheKey = key;
	}

	@Override
	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String key) {
		if (key == null)
			Log.e("RiverObjectsTile", "cacheKey should not be null!!!");
		
		cacheKey = key;		
	}


}
