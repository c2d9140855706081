/*
 * Gson model of a link between two warehouses that holds, for each end, an object id, a
 * coordinate, a km position and a warehouse id. The fields come in pairs, and copy swaps every
 * pair to give the same link seen from its other end; GeoUtils.searchRoute uses this to follow a
 * link backwards. GeoUtils.computeRoute uses lat and lon as the hand-over point between the tracks
 * of warehouseId and warehouseId2.
 */
package com.welnovel.canua.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Segment  implements Serializable {

    @Expose
    @SerializedName("obj_id")
    private Integer objId;

    @Expose
    @SerializedName("obj_id2")
    private Integer objId2;

    @Expose
    @SerializedName("obj_lati")
    private Double lat;

    @Expose
    @SerializedName("obj_lati2")
    private Double lat2;

    @Expose
    @SerializedName("obj_long")
    private Double lon;

    @Expose
    @SerializedName("obj_long2")
    private Double lon2;

    @Expose
    @SerializedName("pos_km")
    private Double posKm;

    @Expose
    @SerializedName("pos_km2")
    private Double posKm2;

    @Expose
    @SerializedName("wh_id")
    private Integer warehouseId;

    @Expose
    @SerializedName("wh_id2")
    private Integer warehouseId2;

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setObjId(Integer objId) {
        this.objId = objId;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public void setWarehouseId(Integer wh_id){
        this.warehouseId = wh_id;
    }

    public Double getPosKm() {
        return posKm;
    }

    public void setPosKm(Double posKm) {
        this.posKm = posKm;
    }

    public void setObjId2(Integer oid){
        this.objId2 = oid;
    }
    /**
     * Returns null when the JSON had no wh_id.
     */
    public Integer getWarehouseId(){
        return warehouseId;
    }

    public void setLat2(Double lat) {
        this.lat2 = lat;
    }

    public void setWarehouseId2(Integer wh_id){
        this.warehouseId2 = wh_id;
    }
    public Double getLat2() {
        return lat2;
    }

    public void setLon2(Double lon) {
        this.lon2 = lon;
    }

    public Double getLon2() {
        return lon2;
    }

    public void setPosKm2(Double posKm) {
        this.posKm2 = posKm;
    }

    public Double getPosKm2() {
        return posKm2;
    }

    public Integer getWarehouseId2(){
        return warehouseId2;
    }

    // Returns the same segment with its two ends swapped
    public Segment copy (){
        // A new object, so the original stays as it was. The boxed Double and Integer values are
        // shared, and they are immutable.
        Segment s2 = new Segment();
        s2.setObjId(this.objId2);
        s2.setObjId2(this.objId);
        s2.setLat(this.lat2);
        s2.setLat2(this.lat);
        s2.setLon(this.lon2);
        s2.setLon2(this.lon);
        s2.setPosKm(this.posKm2);
        s2.setPosKm2(this.posKm);
        s2.setWarehouseId(this.warehouseId2);
        s2.setWarehouseId2(this.warehouseId);
        return s2;
    }
}
