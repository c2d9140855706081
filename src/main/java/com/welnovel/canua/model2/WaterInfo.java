/*
 * Gson model of water details: text fields for description, navigability, problems and
 * restrictions, an Integer wh_id, an optional parent water id and a list of integers under
 * sections.
 */
package com.welnovel.canua.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class WaterInfo implements Serializable {
    @Expose
    @SerializedName("description")
     private String description;

    @Expose
    @SerializedName("navigability")
    private String navigability;

    @Expose
    @SerializedName("parent_water_id")
    private Integer parentWaterId;

    @Expose
    @SerializedName("problems")
    private String problems;

    @Expose
    @SerializedName("restrictions")
    private String restrictions;

    @Expose
    @SerializedName("wh_id")
    private Integer whId;

    @Expose
    @SerializedName("sections")
    private List<Integer> sections;

    public String getDescription() {
        return description;
    }

    public String getNavigability() {
        return navigability;
    }

    /**
     * Turns a missing parent into 0, so callers get a number rather than null. For example, JSON
     * without parent_water_id yields 0 and a value of 12 yields 12. A stored 0 cannot be told
     * apart from a missing parent.
     */
    public Integer getParentWaterId(){
        if (parentWaterId == null){
            return 0;
        }
        return parentWaterId;
    }

    public String getProblems() {
        return problems;
    }

    public String getRestrictions() {
        return restrictions;
    }

    public Integer getWhId() {
        return whId;
    }

    public List<Integer> getSections() {
        return sections;
    }

}
