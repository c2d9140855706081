/*
 * Gson target whose resultObj JSON object becomes a map: each member name is a key, and its value
 * is parsed into a RiverObjectsInTileList. The map is null when resultObj is absent.
 */
package com.welnovel.canua.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnovel.canua.cache.RiverObjectsInTileList;

import java.io.Serializable;
import java.util.HashMap;

public class MapResultResponse implements Serializable {

        @Expose
        @SerializedName("resultObj")
        private HashMap<String, RiverObjectsInTileList> results;

        public HashMap<String, RiverObjectsInTileList> getResults() {
                return results;
        }

}
