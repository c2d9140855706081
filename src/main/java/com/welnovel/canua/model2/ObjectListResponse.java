/*
 * Gson target for a response listing Place records under the JSON key objects, exposed read-only;
 * the list is null if that key is absent.
 */
package com.welnovel.canua.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnovel.canua.model.Place;

import java.io.Serializable;
import java.util.List;

public class ObjectListResponse implements Serializable {


        @Expose
        @SerializedName("objects")
        private List<Place> objects;

        public List<Place> getObjects() {
                return objects;
        }

}
