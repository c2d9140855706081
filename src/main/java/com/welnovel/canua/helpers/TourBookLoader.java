/*
 * Reads the bundled asset tours/book.json and maps it onto a BookCatalog with Gson, returning an
 * empty catalog when the asset cannot be read.
 */
package com.welnovel.canua.helpers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.welnovel.canua.model.BookCatalog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TourBookLoader {

    private Context context;

    public TourBookLoader(Context ctx) {
        context = ctx;
    }

    public BookCatalog loadBook() {
        try (InputStream is = context.getAssets().open("tours/book.json")) {
            Gson gson = new Gson();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            JsonReader jsonReader = new JsonReader(bufferedReader);

            BookCatalog catalog = gson.fromJson(jsonReader, BookCatalog.class);

            return catalog;

        } catch (IOException e) {
            e.printStackTrace();
        }
        // This line is reached only after an IOException, so callers get an empty catalog for a
        // missing or unreadable asset.
        return new BookCatalog();
    }
}
