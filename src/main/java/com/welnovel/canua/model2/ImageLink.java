/*
 * Read-only Gson model pairing an image address (JSON key img_url) with a link string (key link);
 * there are no setters, so the values are filled by Gson rather than set in code.
 */
package com.welnovel.canua.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ImageLink implements Serializable{

    @Expose
    @SerializedName("img_url")
    private String imgUrl;

    @Expose
    @SerializedName("link")
    private String link;

    public String getImgUrl() {
        return imgUrl;
    }


    public String getLink() {
        return link;
    }
}
