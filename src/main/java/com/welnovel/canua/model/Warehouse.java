/*
 * Gson-mapped warehouse record with an id, an edition id, a name and a name priority. Its setters
 * also allow building one by hand.
 */
package com.welnovel.canua.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Warehouse implements Serializable {

    @Expose
    @SerializedName("wh_id")
    private Integer warehouseId;

    @Expose
    @SerializedName("edi_id")
    private Integer editionId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("nam_prio")
    private Integer priority;

    public String getName() {
        return name;
    }

    public void setWarehouseId(Integer wid){
        this.warehouseId = wid;
    }

    public void setName(String name) {this.name = name;}

    public Integer getWarehouseId(){
        return warehouseId;
    }

    public void setPriority(Integer priority){
        this.priority = priority;
    }
    public Integer getPriority(){
        return priority;
    }

    public Warehouse (){
        // The edition id defaults to 1 when an object is created with new. Gson uses this
        // no-argument constructor as well, so JSON without edi_id also leaves it at 1.
        this.editionId = 1;
    }

    public void setEditionId(Integer editionId) {
        this.editionId = editionId;
    }

    public Integer getEditionId() {
        return editionId;
    }
}
