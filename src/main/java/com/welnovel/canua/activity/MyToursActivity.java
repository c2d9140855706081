/*
 * Lists the GPX tracks and the planned routes kept in two storage directories, newest first, in
 * two vertical lists under the shared bottom menu. onCreate reads both directories once through
 * listTracks and hands the arrays to their adapters. onActivityResult rereads only the track
 * directory when a returned result matches, and onResume sets up the bottom menu.
 */
package com.welnovel.canua.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnovel.canua.R;
import com.welnovel.canua.adapter.GpxRoutesAdapter;
import com.welnovel.canua.adapter.GpxTracksAdapter;
import com.welnovel.canua.helpers.StoragePaths;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class MyToursActivity extends BottomMenuActivity {

    private RecyclerView tracksView;
    private LinearLayoutManager tracksLayoutManager;
    private GpxTracksAdapter trackAdapter;
    private String[] trackFiles;

    private RecyclerView routesView;
    private LinearLayoutManager routesLayoutManager;
    private GpxRoutesAdapter routeAdapter;
    private String[] routeFiles;


    // Lists the .gpx files of a directory, newest first
    private String[] listTracks(final String dirPath) {
        // dir.list gives null when the directory cannot be read, and that null is returned and
        // passed on to the adapter.
        File dir = new File(dirPath);
        String[] gpxFiles = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                File sel = new File(dir, filename);
                // Subdirectories are dropped; a file is kept when its last three characters equal
                // gpx in any case, so track.GPX is kept.
                if (sel.isDirectory()) {
                    return false;
                } else {
                    return filename.substring(filename.length()-3).equalsIgnoreCase("gpx");
                }
            } } );
        if (gpxFiles != null && gpxFiles.length > 0) {
            Arrays.sort(gpxFiles, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareByModified((String)o1, (String)o2);
                } int compareByModified(String f1, String f2) {
                    long x = new File(dirPath, f1).lastModified();
                    long y = new File(dirPath, f2).lastModified();
                    // Reversed order: the larger lastModified gives -1 and sorts first, so times
                    // 2000 and 1000 put the 2000 file ahead; equal times give 0.
                    return ( x == y ) ? 0 : (( x < y ) ? 1 : -1);
                }
            });
        };
        return gpxFiles;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this pair of request and result codes rebuilds the track list; the route list keeps
        // what onCreate loaded.
        if ((requestCode == 8765) && (resultCode == 11)) {
            trackFiles = listTracks(StoragePaths.getTrackDirectory());
            trackAdapter.setTracks(trackFiles);
        }
    }

    /**
     * Builds the intent for this screen so callers need not name the class.
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, MyToursActivity.class);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait orientation is fixed before the layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_my_tours);

        tracksView = findViewById(R.id.myTracksView);
        tracksLayoutManager = new LinearLayoutManager(this);
        tracksView.setLayoutManager(tracksLayoutManager);

        trackFiles = listTracks(StoragePaths.getTrackDirectory());
        trackAdapter = new GpxTracksAdapter(this, trackFiles);
        tracksView.setAdapter(trackAdapter);

        routesView = findViewById(R.id.myRoutesView);
        routesLayoutManager = new LinearLayoutManager(this);
        routesView.setLayoutManager(routesLayoutManager);

        routeFiles = listTracks(StoragePaths.getRoutePlanDirectory());
        routeAdapter = new GpxRoutesAdapter(this, routeFiles);
        routesView.setAdapter(routeAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bottom menu is set up again on every resume.
        setupBottomMenu(104);
    }

}
