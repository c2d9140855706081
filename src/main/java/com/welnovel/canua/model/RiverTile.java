/*
 * Gson model of a map tile that lists the river ids inside it, along with a cache prefix and a
 * cache key built from the tile's x, y and z.
 */
package com.welnovel.canua.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnovel.canua.helpers.TileMath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RiverTile implements Serializable {

    @Expose
    @SerializedName("rivers")
    private List<Integer> rivers; // Each tile is composed of rivers ids that fall into them.

    @Expose
    @SerializedName("oTile")
    private TileCoord tile;

    @Expose
    @SerializedName("cachePrefix")
    private String cachePrefix;

    public List<Integer> getRivers() {
        // Replaces a missing list with an empty one and keeps it, so later calls return that same
        // list.
        if (rivers == null) {
            rivers = new ArrayList<>();
        }
        return rivers;
    }

    public String getCachePrefix() {
        return cachePrefix;
    }

    public String getRiverCacheKey() {
        // Needs the oTile object to be present. The key is "riverIdsInTile" followed by TileMath's
        // key for x, y and z.
        return String.format("riverIdsInTile%s", new TileMath.Tile(this.tile.getTileX(), this.tile.getTileY(), this.tile.getTileZ()).toKey());
    }

}
