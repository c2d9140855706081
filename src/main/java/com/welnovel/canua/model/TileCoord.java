/*
 * Gson model of a map tile address read from x, y and z; RiverTile passes these three values to
 * TileMath to build its cache key. The values are boxed, so each getter returns null when its key
 * is absent.
 */
package com.welnovel.canua.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TileCoord implements Serializable{

    @Expose
    @SerializedName("x")
    private Integer tileX;

    @Expose
    @SerializedName("y")
    private Integer tileY;

    @Expose
    @SerializedName("z")
    private Integer tileZ;

    public Integer getTileX() {
        return tileX;
    }

    public Integer getTileY() {
        return tileY;
    }

    public Integer getTileZ() {
        return tileZ;
    }
}
