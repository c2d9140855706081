/*
 * Gson model of a map object with a name, a type, a position, river kilometre marks and contact
 * fields. Several fields are typed as Object because their JSON type can vary, and the km getters
 * accept values from them only when they are Double. Setters cover name, type and warehouse id, so
 * a Place can also be built by hand.
 */
package com.welnovel.canua.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Place implements Serializable {

    @Expose
    @SerializedName("obj_address")
    private Object address;

    @Expose
    @SerializedName("obj_description")
    private String description;

    @Expose
    @SerializedName("obj_id")
    private Integer placeId;

    @Expose
    @SerializedName("obj_image_url")
    private String imageUrl;

    @Expose
    @SerializedName("obj_email")
    private Object email;

    @Expose
    @SerializedName("obj_lati")
    private Double lat;

    @Expose
    @SerializedName("obj_long")
    private Double lon;

    @Expose
    @SerializedName("obj_name")
    private String name;

    @Expose
    @SerializedName("obj_navigability")
    private Object navigability;

    @Expose
    @SerializedName("obj_phone")
    private Object phone;

    @Expose
    @SerializedName("obj_type")
    private Integer type;

    @Expose
    @SerializedName("obj_url")
    private Object url;

    @Expose
    @SerializedName("pos_km")
    private Double posKm;

    @Expose
    @SerializedName("pos_km_end")
    private Double posKmEnd;

    @Expose
    @SerializedName("pos_official_km_end")
    private Double posOfficialKmEnd;

    /**
     * Declared Object rather than Double, so getPosKm uses it only when Gson delivered a number.
     */
    @Expose
    @SerializedName("pos_official_km")
    private Object posOfficialKm;

    @Expose
    @SerializedName("typ_type")
    private String typeCode;

    @Expose
    @SerializedName("wh_id")
    private Integer warehouseId;

    public Object getAddress() {
        return address;
    }

    public void setType(Integer type){
        this.type = type;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setWarehouseId (Integer wid){
        this.warehouseId = wid;
    }

    public Object getEmail() {
        return email;
    }

    public Integer getPlaceId() {
        return placeId;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public Object getNavigability() {
        return navigability;
    }

    public Object getPhone() {
        return phone;
    }

    public Integer getType() {
        return type;
    }

    public Object getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Double getPosKm() {
        // The official km wins when Gson delivered it as a Double; otherwise pos_km is returned,
        // and that may be null. For example, an official 12.5 with pos_km 12.3 returns 12.5, while
        // an official string value returns 12.3.
        if (posOfficialKm != null
                && posOfficialKm.getClass().equals(Double.class)) {
            return (Double)posOfficialKm;
        }
        else {
            return posKm;
        }
    }

    public Double getPosKmEnd() {
        // The order is the reverse of getPosKm: pos_km_end first, then the official end, otherwise
        // null. Both fields are declared Double, so the class checks only rule out null.
        if (posKmEnd != null
                && posKmEnd.getClass().equals(Double.class)) {
            return posKmEnd;
        } else {
            if (posOfficialKmEnd != null && posOfficialKmEnd.getClass().equals(Double.class)){
                return posOfficialKmEnd;
            } else {
                return null;
            }
        }
    }

    public String getTypeCode() {
        return typeCode;
    }

    public Integer getWarehouseId() {
        if (warehouseId == null) {
            // A missing warehouse id reads as 0, so callers always get a non-null Integer.
            return 0;
        } else {
            return warehouseId;
        }
    }
}
