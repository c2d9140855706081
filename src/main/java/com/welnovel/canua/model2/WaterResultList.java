/*
 * Gson target that reads the resultObj array into RiverTile entries; getResults returns the parsed
 * list, or null if that key is missing.
 */
package com.welnovel.canua.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnovel.canua.model.RiverTile;

import java.io.Serializable;
import java.util.List;

public class WaterResultList implements Serializable {

        @Expose
        @SerializedName("resultObj")
        private List<RiverTile> results;

        public List<RiverTile> getResults() {
                return results;
        }

}
