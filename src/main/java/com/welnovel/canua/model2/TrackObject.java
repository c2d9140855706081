/*
 * Gson model of one track: a string id under wh_id, its track points and its bounding box.
 */
package com.welnovel.canua.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TrackObject implements Serializable {
    @Expose
    @SerializedName("wh_id")
    private String whId = "0";

    @Expose
    @SerializedName("trackpoints")
    private TrackPoints trackPoints = null;

    @Expose
    @SerializedName("bbox")
    private BoundingBox bbox = null;

    public String getWhId() {
        return whId;
    }

    /**
     * Parses the string id: "42" gives 42, and the default "0" gives 0 when Gson finds no wh_id. A
     * non-numeric or null id makes Integer.valueOf throw NumberFormatException.
     */
    public Integer getWhIdAsInteger() {
        Integer whId;
       whId = Integer.valueOf(this.whId);
        return whId;
    }

    public TrackPoints getTrackPoints() {
        return trackPoints;
    }

    public BoundingBox getBbox() {
        return bbox;
    }

}
