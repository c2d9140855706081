/*
 * Gson target that reads the resultObj array into TrackObject entries, each carrying an id, track
 * points and a bounding box.
 */
package com.welnovel.canua.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ObjectResultList implements Serializable {

        @Expose
        @SerializedName("resultObj")
        private List<TrackObject> results;

        public List<TrackObject> getResults() {
                return results;
        }

}
