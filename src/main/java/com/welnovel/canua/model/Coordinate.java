/*
 * Holds an unchangeable latitude and longitude as boxed Doubles, so either may be null; it has
 * only the two getters.
 */
package com.welnovel.canua.model;

/** A latitude/longitude pair in degrees. */
public class Coordinate {

    private final Double latitude;
    private final Double longitude;

    public Coordinate(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
