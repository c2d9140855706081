/*
 * Builds a one-line place label from the cleaned navigability text and description, joined by a
 * comma, or the description alone when navigability is empty.
 */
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
        return  navigability.length() > 0 ? String.format("%s, %s", navigability, description)  : description;
    }

    /**
     * Removes a leading comma with or without a space, every # and $, and anything shaped like a
     * tag; null or empty input gives an empty string. Example: ", <b>Wehr</b>#" becomes "Wehr".
     */
    public static String stripMarkup(String code) {
        if (code != null && code.length() != 0) {
            return code.replaceAll("^, ", "")
                    .replaceAll("^,", "")
                    .replaceAll("[#$]", "")
                    .replaceAll("<[^>]*>", "");
        }
        return "";
    }
}
