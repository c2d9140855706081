/*
 * A list of places for one map tile that also carries the cache key it is stored under, which Gson
 * serializes as CacheKey. Both accessors log an error on a null key but still return or store it.
 */
package com.welnovel.canua.cache;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnovel.canua.model.Place;

import java.io.Serializable;
import java.util.ArrayList;

public class RiverObjectsInTileList extends ArrayList<Place> implements Serializable {
	
	@Expose
	@SerializedName("CacheKey") private String cacheKey;
	
	public String getCacheKey() {
		if(cacheKey == null) {
			Log.e("RiverObjectsInTileList", "CacheKey should not be null!!!");
		}
		return cacheKey;
	}
	public void setCacheKey(String key) {
		if(key == null) {
			Log.e("RiverObjectsInTileList", "CacheKey should not be null!!!");
		}
		this.cacheKey = key;
	}
}
