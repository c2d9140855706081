package com.welnovel.canua.helpers;

import android.os.Environment;

import java.io.File;

/** The app's folders in the public Documents folder, beside "Canua/Canua Pictures". */
public class StoragePaths {

    private static String folder(String name) {
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        return new File(documents, "Canua/" + name).getAbsolutePath();
    }

    /** Recorded tracks. */
    public static String getTrackDirectory() {
        return folder("Canua Tracks");
    }

    /** Planned routes. */
    public static String getRoutePlanDirectory() {
        return folder("Canua Routes");
    }

    /** GPX files opened from other apps. */
    public static String getImportPath() {
        return folder("Canua Import");
    }
}
