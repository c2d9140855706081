package com.welnovel.canua.helpers;

import com.welnovel.canua.model.Place;

public class InfoFormatter {
    public static String formatPlaceName(Place place) {

        String navigability = stripMarkup((String) place.getNavigability());
        if (navigability == null) {
            navigability = "Keine Info";
        }
        String description = stripMarkup(place.getDescription());
        if (description == null) {
            description = "";
        }
        // An empty navigability drops the comma prefix; "schiffbar" and "Ufer" give "schiffbar,
        // Ufer".
        return  navigability.length() > 0 ? String.format("%s, %s", navigability, description)  : description;
    }

    /**
     * Never returns null. Removes one leading comma with an optional space, every '#' and '$', and
     * anything between '<' and '>'.
     */
    public static String stripMarkup(String code) {
        if (code != null && code.length() != 0) {
            String stripSign1 = code.replaceAll("^, ", "");
            String stripSign2 = stripSign1.replaceAll("^,", "");
            String stripSign = stripSign2.replaceAll("[#$]", "");
            String stripTags = stripSign.replaceAll("<[^>]*>", "");
            return stripTags;
        }
        return "";
    }
}
