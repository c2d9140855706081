/*
 * Holds a latitude/longitude rectangle that Gson reads from JSON and converts it to osmdroid's
 * bounding box for map code; setters let code build one by hand.
 */
package com.welnovel.canua.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BoundingBox implements Serializable {
    @Expose
    @SerializedName("minLat")
    private Double minLat;

    @Expose
    @SerializedName("minLon")
    private Double minLon;

    @Expose
    @SerializedName("maxLat")
    private Double maxLat;

    @Expose
    @SerializedName("maxLon")
    private Double maxLon;


    public Double getMinLat() {
        return minLat;
    }

    public void setMinLat(Double minLat) {
        this.minLat = minLat;
    }

    public Double getMinLon() {
        return minLon;
    }

    public void setMinLon(Double minLon) {
        this.minLon = minLon;
    }

    public Double getMaxLat() {
        return maxLat;
    }

    public void setMaxLat(Double maxLat) {
        this.maxLat = maxLat;
    }

    public Double getMaxLon() {
        return maxLon;
    }

    public void setMaxLon(Double maxLon) {
        this.maxLon = maxLon;
    }

    /**
     * Example: minLat 50, minLon 7, maxLat 51, maxLon 8 yields north 51, east 8, south 50, west 7.
     * Every field must be non-null, since each Double is unboxed for the call.
     */
    public org.osmdroid.util.BoundingBox toOsmBoundingBox(){
        org.osmdroid.util.BoundingBox boundingBox;

        // osmdroid expects north, east, south, west
        boundingBox = new org.osmdroid.util.BoundingBox(maxLat, maxLon, minLat, minLon);

        return boundingBox;

    }


}
