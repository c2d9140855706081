/*
 * Gson target for a response whose resultObj key holds an array of warehouse records; the list
 * stays null if that key is missing.
 */
package com.welnovel.canua.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnovel.canua.model.Warehouse;

import java.io.Serializable;
import java.util.List;

public class GroupResultList implements Serializable {

        @Expose
        @SerializedName("resultObj")
        private List<Warehouse> results;

        public List<Warehouse> getResults() {
                return results;
        }

}
