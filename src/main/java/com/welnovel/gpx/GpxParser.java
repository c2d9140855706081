/*
 * Parses GPX text into a GpxBuilder; exceptions are printed and the partly filled builder still
 * returned.
 */
package com.welnovel.gpx;

public class GpxParser {

	public static GpxBuilder parse(String dataString) {
		GpxBuilder builder = new GpxBuilder();
		try {
			XmlParser p = new XmlParser(dataString);
			builder.parseRoot(p.getRoot(), null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return builder;
	}

}
