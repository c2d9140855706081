/*
 * Turns recorded track values into German display text: durations in seconds, distances in meters,
 * average speed in km/h, and a date range built from a string resource.
 */
package com.welnovel.canua.helpers;

import com.welnovel.canua.R;
import com.welnovel.canua.app.TCCApplication;
import com.welnovel.gpx.Formats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TrackFormatter {


    public static String formatTrackStats(int duration, Double distance) {

        if (duration <= 0) {
            return TCCApplication.getInstance().getString(R.string.NO_DATA_AVAILABLE);
        }
        // Distance counts as meters and duration as seconds, so multiplying by 3.6 gives km/h:
        // 5000 m in 1800 s prints 10.0. Durations of zero or less return early above, so there is
        // no division by zero.
        String formattedVelocity =  String.format("%.1f", distance / duration * 3.6d);
        String formattedDuration = formatDuration(duration);
        String formattedDistance = formatDistance(distance);

        return String.format("\u221e %s -  \u2195\ufe0e %s  - \u2205 %s km/h", formattedDuration, formattedDistance, formattedVelocity);
    }

    public static String formatDuration(long duration) {
         if (duration < 120l) {
            // seconds
             return String.format("%d Sekunde%s", duration, duration == 1 ? "" : "n");
         }

         // From 120 to 3599 s whole minutes are shown, truncated: 150 gives "2 Minuten".
         if (duration <  3600l) {
             long minutes = duration /60l;
             return String.format("%d Minute%s", minutes, (duration > 119 ? "n" : ""));
         }

         long totalMinutes = duration/ 60l;
         long hours = totalMinutes/60l;
         long minutes = totalMinutes - (60l * hours);

         // 3725 s gives 62 minutes, i.e. hours 1 and minutes 2, printed as "1:02 h".
         return String.format("%d:%02d h", hours, minutes);


    }

    public static String formatDistance(Double distance) {
        // Below 2500 m the value is cut to whole meters, so 1234.9 gives "1234 m"; from 2500 on,
        // kilometers with two decimals and a German comma are shown, so 2500 gives "2,50 km".
        if (distance < 2500d) {
            return String.format("%d m", distance.intValue());
        } else {
            return String.format(Locale.GERMAN,"%.2f km", distance/1000d);
        }
    }



    public static String formatDateRange(String startdate, String enddate) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        Date start = Formats.parseDate(startdate);
        Date end = Formats.parseDate(enddate);
        String startString = sdf.format(start);
        String endString = sdf.format(end);

        String format = TCCApplication.getInstance().getString(R.string.TRK_LIST_DATES);
        // If the resource format does not fit the two strings, String.format throws and the fixed
        // fallback text is returned instead.
        try {
            return String.format(format, startString, endString);
        } catch (Exception ex) {}
        return "Zeiten umbekannt";
    }
}
