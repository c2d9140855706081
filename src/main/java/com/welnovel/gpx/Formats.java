package com.welnovel.gpx;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Text forms of the values that GPX elements store. */
public class Formats {

	public static String formatLatitude(Double lat) {
		return formatCoordinate(lat);
	}

	public static String formatLongitude(Double lon) {
		return formatCoordinate(lon);
	}

	public static Double parseLatitude(String lat) {
		return parseNumber(lat);
	}

	public static Double parseLongitude(String lon) {
		return parseNumber(lon);
	}

	public static String formatWhId(int whId) {
		return Integer.toString(whId);
	}

	/** 0, meaning no water, when the text is missing or no number. */
	public static int parseWhId(String whId) {
		try {
			return Integer.parseInt(whId.trim());
		} catch (Exception ex) {
			return 0;
		}
	}

	public static String formatLinear(Double linear) {
		return linear == null ? null : linear.toString();
	}

	public static Double parseLinear(String linear) {
		return parseNumber(linear);
	}

	public static String formatDate(Date date) {
		return date == null ? null : dateFormat().format(date);
	}

	/** The current time when the text is missing or no date. */
	public static Date parseDate(String date) {
		try {
			return dateFormat().parse(date.trim());
		} catch (ParseException | RuntimeException ex) {
			return new Date();
		}
	}

	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String formatCoordinate(Double value) {
		return value == null ? null : String.format(Locale.US, "%.7f", value);
	}

	/** Reads a dot or, as older files have it, a decimal comma; null when there is no number. */
	private static Double parseNumber(String value) {
		try {
			return Double.valueOf(value.trim().replace(',', '.'));
		} catch (RuntimeException ex) {
			return null;
		}
	}
}
