/*
 * Turns an integer river object type into a drawable icon scaled to one of three square sizes. The
 * constructor derives the small, medium and large pixel sizes from the screen width. Each public
 * icon method resolves the type to a drawable resource name, loads that resource by name through
 * the context, and scales it. Types 1000 to 1002 use their own resource names, while other types
 * index a fixed table; an empty entry or an index outside the table yields null, and hasIcon
 * answers false for it.
 */
package com.welnovel.canua;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public class RiverObjectIcons {
	/**
	 * Indexed by object type from 0 to 41; an empty string marks a type with no icon, and several
	 * types share one resource name.
	 */
	private static final String[] iconNames = { 
			"icon_i_info",                //  0
			"icon_e_einsetzstelle",       //  1
			"icon_a_aussetzstelle",       //  2
			"icon_m_muendung",            //  3
			"icon_f_befahrbar",           //  4
			"icon_x_unfahrbar",           //  5
			"icon_w_wehr",                //  6
			"icon_s_schleuse",            //  7
			"icon_8_faehre",              //  8
			"icon_q_rastplatz",           //  9
			"icon_5_bahnhof",             // 10
			"icon_g_gasthaus",            // 11
			"icon_e_einsetzstelle",		  // 12
			"icon_p_parkplatz",           // 13
			"icon_k_kraftwerk",           // 14
			"icon_n_bootshaus",           // 15
			"icon_z_zeltplatz",           // 16
			"icon_z_zeltplatz",           // 17
			"icon_c_camping",           // 18
			"icon_j_sehenswuerdigkeit",   // 19
			"icon_0_sperrung",            // 20
			"icon_y_pegel",               // 21
			"",                           // 22
			"icon_b_bruecke",             // 23
			"icon_u_umtrage",             // 24
			"icon_u_umtrage",             // 25
			"icon_u_umtrage",             // 26
			"icon_n_bootshaus",           // 27
			"",                           // 28
			"",                           // 29
			"icon_o_achtung",             // 30
			"",                           // 31
			"icon_1_abzweig_links",       // 32
			"icon_2_abzweig_rechts",      // 33
			"icon_l_anlanden_links",      // 34
			"icon_r_anlanden_rechts",     // 35
			"icon_t_telefon",             // 36
			"icon_h_bus",                 // 37
			"icon_v_verpflegung",         // 38
			"icon_d_dkv_bootshaus",       // 39
			"icon_i_info",                // 40 
			"icon_i_info"                 // 41
	};

	/**
	 * The constructor overwrites all three sizes, so these initial values never reach
	 * scaleDrawable.
	 */
	private int smallSize = 25;
	private int mediumSize;
	private int largeSize = 56;

	private Context context;

	public RiverObjectIcons(Context context) {
		this.context = context;
		// deduce the scale factor for the icons
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Sizes grow linearly with screen width against 720 px and are truncated: width 1080 gives
		// scale 1.5, so small 34 (from 34.5), medium 60 and large 84, while width 720 gives 23, 40
		// and 56.
		double scale = dm.widthPixels / 720.0; // reference width is 720px
		smallSize  = (int) (scale * 23);
		mediumSize = (int) (scale * 40);
		largeSize  = (int) (scale * 56);
	}

	// scale a drawable to a square of 'size' pixels
	private Drawable scaleDrawable(Drawable d, int size) {

		// A null drawable, as loadIcon returns for a type without an icon, passes straight through
		// as null.
		if (d == null)
			return null;

		// Keeps non-positive sizes away from createScaledBitmap, which rejects them; the small
		// size only truncates to zero on a screen narrower than 32 px.
		if (size <= 0)
			return null;

		// Assumes the drawable is a BitmapDrawable; any other drawable type throws
		// ClassCastException here.
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// Width and height are both set to size, so a non-square source is stretched, and with
		// filtering off pixels are sampled without smoothing.
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, size, size, false);
		Drawable c = new BitmapDrawable(context.getResources(), bitmapResized);

		return c;
	}

	// load the icon by its type id
	private Drawable loadIcon(int t) {

		String icon;

		try {
			// may throw ArrayIndexOutOfBounds exceptions
			if (t == 1000) {
				icon = "icon_c_camping_premium";
			} else if (t >= 1001 && t <=1002) {
				icon = "icon_12_bootsverleih_premium";
			} else {
				icon = iconNames[t];
			}

			if (icon.length() == 0) {
				// object has no icon file
				icon = null;
			}
		} catch (Exception e) {
			icon = null;
		}

		if (icon == null) {
			// return nothing for non-existing icons
			return null; 
		}

		// load the icon into memory
		int imageKey = context.getResources().getIdentifier(icon, "drawable",
				context.getPackageName());
		Drawable image = context.getResources().getDrawable(imageKey);
		
		return image;
	}
	
	// true if icon exists for object type t
	public boolean hasIcon(int t) {
		
		// Mirrors the special cases in loadIcon so both methods agree on which types have an icon.
		if (t >= 1000 && t <= 1002) {
			return true;
		}
		
		int length = iconNames.length;

		// Out-of-range types are logged and rejected here, before the array access, instead of
		// relying on the exception handler below.
		if (t < 0 || t >= length) {
			Log.d("RiverObjectIcons", String.format("objType(%d) out of bounds", t));
			return false;
		}
	
		boolean isIcon;

		try {
			isIcon = (iconNames[t].length() > 0);
		} catch (Exception e) {
			Log.d("RiverObjectIcons", String.format("objType(%d) got exception: %s", t, e.toString()));
			isIcon = false;
		}

		return isIcon;
	}

	// delivers the largest pre-defined icon size
	public Drawable largeIcon(int t) {

		return scaleDrawable( loadIcon(t), largeSize );
	}

	// delivers a medium-sized icon
	public Drawable mediumIcon(int t) {

		return scaleDrawable( loadIcon(t), mediumSize );
	}

	public Drawable smallIcon(int t) {

		return scaleDrawable( loadIcon(t), smallSize );
	}
}
