/*
 * A map item for a place whose icon changes with the map's current zoom. The small, medium and
 * large icons for the place's type are fetched once, at construction. Each getMarker call reads
 * the live zoom from the MapView to pick one, so nothing needs rebuilding when the user zooms.
 */
package com.welnovel.canua.custom;

import android.graphics.drawable.Drawable;

import com.welnovel.canua.RiverObjectIcons;
import com.welnovel.canua.model.Place;

import org.osmdroid.views.MapView;

public class ZoomDependentMarker extends org.osmdroid.views.overlay.OverlayItem {

	public int index = 0;
	
	private Place item;	
	private RiverObjectIcons iconProvider;	
	private Drawable lowZoomIcon;
	private Drawable midZoomIcon;
	private Drawable highZoomIcon;

	// ===========================================================
	// Constructors
	// ===========================================================
	
	private MapView mapView;

	public ZoomDependentMarker(org.osmdroid.api.IGeoPoint pt, Place item, MapView mapV, RiverObjectIcons riverObjectIcons)
	{
		super("", "", pt);
		
		mapView = mapV;
		
		this.item = item;

		iconProvider = riverObjectIcons;

		lowZoomIcon = iconProvider.smallIcon(item.getType());
		midZoomIcon = iconProvider.mediumIcon(item.getType());
		highZoomIcon = iconProvider.largeIcon(item.getType());		
	}
	
	/**
	 * The pos argument is ignored; only the zoom level decides which icon is returned.
	 */
	@Override
	public Drawable getMarker(int pos) {

		// The value of mapView.getZoomLevel(false) picks the icon: up to 11 gives the small one, 12 the
		// medium one, above 12 the large one.
		if (mapView.getZoomLevel(false) <= 11)
		{
			return lowZoomIcon;
		}
		else if (mapView.getZoomLevel(false) <= 12)
		{
			return midZoomIcon;
		}
		else 
		{
			return highZoomIcon;
		}
	}

	public Place getItem() {
		return item;
	}	
}
