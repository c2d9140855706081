/*
 * Gson model holding track coordinates as two separate lists of latitudes and longitudes. Their
 * lengths are not checked here, so code that pairs entries by index must not assume they match.
 */
package com.welnovel.canua.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TrackPoints implements Serializable {

        @Expose
        @SerializedName("latitudes")
        private ArrayList<Double> latitudes;

        @Expose
        @SerializedName("longitudes")
        private ArrayList<Double> longitudes;

        public ArrayList<Double> getLatitudes() {
            return latitudes;
        }

        public ArrayList<Double> getLongitudes() {
            return longitudes;
        }
}
