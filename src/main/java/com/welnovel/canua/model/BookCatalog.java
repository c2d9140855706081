/*
 * Gson model of a catalogue: a list of books, each with a subtitle, a folder and its own list of
 * tours. Each tour carries display fields, a type, a product id and a map of waypoint strings. The
 * lists and the map start empty, so their getters return an empty collection instead of null when
 * the JSON leaves them out. String fields stay null unless present, except where the tour getters
 * supply defaults.
 */
package com.welnovel.canua.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookCatalog {
    @SerializedName("books")
    public ArrayList<Book> books = new ArrayList<>();


    public ArrayList<Book> getBooks() {

        return books;
    }

    public static class Book {

        @SerializedName("subtitle")
        public String subtitle;

        @SerializedName("folder")
        public String folder;

        @SerializedName("tours")
        public ArrayList<Tour> tours = new ArrayList<>();

        public String getSubtitle() {
            return subtitle;
        }

        public String getFolder() {
            return folder;
        }

        public ArrayList<Tour> getTours() {
            return tours;
        }

        public static class Tour {
            @SerializedName("title")
            public String title;

            @SerializedName("user")
            public String user;

            @SerializedName("avatar")
            public String avatar;

            @SerializedName("folder")
            public String folder;

            @SerializedName("type")
            public String type;

            @SerializedName("productid")
            public String productId;

            /**
             * Keys and values are both kept as strings. The map stays empty when the JSON has no
             * "waypoints".
             */
            @SerializedName("waypoints")
            public Map<String, String> waypoints = new HashMap<>();


            public String getTitle() {
                return title;
            }

            public String getUser() {
                return user;
            }

            public String getAvatar() {
                return avatar;
            }

            public String getFolder() {
                return folder;
            }

            public String getType() {
                // Falls back to "tour" when the JSON has no type, so callers can compare the
                // result without a null check.
                return type != null ? type : "tour";
            }

            public String getProductId() {
                // A missing product id comes back as an empty string rather than null.
                return productId != null ? productId : "";
            }
        }
    }
}
