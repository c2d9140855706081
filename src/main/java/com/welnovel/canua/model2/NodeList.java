/*
 * Gson target that reads the JSON array under nodes into a list of Segment objects; getNodes
 * returns null when that key is absent.
 */
package com.welnovel.canua.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnovel.canua.model.Segment;

import java.io.Serializable;
import java.util.List;

public class NodeList implements Serializable {
    @Expose
    @SerializedName("nodes")
    private List<Segment> nodes;

    public List<Segment> getNodes() {
        return nodes;
    }
}
