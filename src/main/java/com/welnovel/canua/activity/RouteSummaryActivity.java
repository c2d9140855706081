/*
 * Shows the application's current planned route: its name, distance, duration and summary stats,
 * with a map fragment that is made static and scrolled to the route's bounds. Once the map
 * container is laid out, the map is drawn into a PNG and copied into the route plan directory. The
 * email and share actions attach that image, and email also attaches the file path returned by the
 * data manager's save. The screen returns result 10 unless deleteRoute replaces it with 11. The
 * map fragment must register itself before the image capture or the bounds scroll can run.
 */
package com.welnovel.canua.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;

import com.welnovel.gpx.Route;
import com.welnovel.canua.R;
import com.welnovel.canua.app.TCCApplication;
import com.welnovel.canua.custom.UserTrackOverlay;
import com.welnovel.canua.fragments.MapViewFragment;
import com.welnovel.canua.model.Place;
import com.welnovel.canua.model.UserProfile;
import com.welnovel.canua.model.Warehouse;
import com.welnovel.canua.helpers.StoragePaths;
import com.welnovel.canua.helpers.TrackFormatter;

import com.welnovel.canua.model2.BoundingBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("RedundantCast")
public class RouteSummaryActivity extends AppCompatActivity implements MapViewFragment.MapInteractionListener {

    /**
     * Bounds of the planned route, read once in onCreate; clearHighlights turns them into the
     * map's visible area.
     */
    private BoundingBox routeData;
    /**
     * Route name as loaded, kept so the name field can tell whether the user has typed over it
     * (compared ignoring case).
     */
    private String routeName;
    private EditText routeNameEditText;
    private boolean saveAllowed;
    private boolean deleteAllowed;
    private ImageButton deleteButton;
    private ImageButton saveButton;
    private MapViewFragment mapFragment;
    private FrameLayout mapFragmentContainer;
    private String pendingPath = null;

    /**
     * Builds a content URI through the FileProvider authority. It depends on the activity field,
     * so it only works after onCreate has set it.
     */
    private Uri toFileUri(final File file) {
        return FileProvider.getUriForFile(activity, "com.welnovel.canua.fileprovider", file);
    }

    private AppCompatActivity activity;

    /**
     * Copies byte for byte through a 1 KB buffer until read returns -1 at end of stream,
     * overwriting dest. try-with-resources closes both streams even when a read or write throws,
     * and the IOException is passed to the caller.
     */
    private void copyFile(final File src, final File dest) throws IOException {
        try (InputStream inputStream = new FileInputStream(src);
             OutputStream outputStream = new FileOutputStream(dest)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        }
    }

    /**
     * Null until saveRoute gets a path back from the data manager; sendRouteByEmail checks it so
     * that it saves only when no save has happened yet.
     */
    private String savedRoutePath = null;
    /**
     * Path of the image to share: first the rendered routemap.png, then its copy in
     * imageDirectory, or null when there is no image or copying failed.
     */
    private String routeImagePath = null;
    private File imageDirectory = null;

    /**
     * Takes the rendered map image, rendering it now if no path is cached, and copies it to
     * "<anonFilename>.png" in imageDirectory. For example, "routeLahn" gives routeLahn.png.
     * routeImagePath ends as the copy's path, or as null when the source file is missing or the
     * copy throws.
     */
    private void copyRouteImage(final String anonFilename)
    {
        final String originRouteImagePath = getRouteImagePath();
        if (originRouteImagePath != null)
        {
            String newFilename = String.format("%s.png", anonFilename);
            final File originImageFile = new File(originRouteImagePath);
            final File newImageFile = new File(imageDirectory, newFilename);
            // The path is set before copying so the share actions can use it. The catch below
            // resets it to null if copying fails.
            routeImagePath = originImageFile.exists() ? newImageFile.getAbsolutePath() : null;
            try {
                if (originImageFile.exists())
                    copyFile(originImageFile, newImageFile);
            } catch (final IOException e) {
                routeImagePath = null;
                Log.e("RouteSummaryActivity", "Copying of route image file failed");
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets how the name field selects text on focus and on tap, and writes a confirmed name into
     * the shared route.
     */
    private void setupRouteNameField() {
        routeNameEditText.clearFocus();
        routeNameEditText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    EditText nameField = (EditText) view;
                    // Iff name was not changed -> select all text
                    // otherwise, set position at end of text
                    if (nameField.getText().toString().equalsIgnoreCase(routeName))
                        nameField.selectAll();
                    else
                        nameField.setSelection(nameField.getText().length());
                }
            }
        });
        routeNameEditText.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            Log.e("RouteSummaryActivity", "User has changed Routename,    ");
                            // Only the IME Done action renames the route held by the data manager.
                            // Other actions and plain typing leave it alone.
                            TCCApplication.getInstance().dataManager.getRoute().setName(routeNameEditText.getText().toString());
                        }

                        // Returning false lets the default editor-action handling still run.
                        return false;
                    }
                }
        );
        routeNameEditText.setOnTouchListener(new EditText.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EditText nameField = (EditText) v;
                    if (nameField.getText().toString().equalsIgnoreCase(routeName))
                        nameField.selectAll();
                    else
                        nameField.setSelection(nameField.getText().length());
                }
                // Returning false leaves the touch to the EditText, so normal cursor handling
                // still follows this selection.
                return false;
            }
        });

    }

    /**
     * Returns the cached image path if there is one. Otherwise it renders the map now, which also
     * fills the cache.
     */
    private String getRouteImagePath()
    {
        if (routeImagePath != null)
            return routeImagePath;
        else
            return createRouteMapImage();
    }

    /**
     * Draws the map view into an ARGB bitmap the size of the map container and writes it as a
     * full-quality PNG to canua/routemap.png in the app's external pictures directory, replacing
     * any earlier file.
     */
    private String createRouteMapImage()
    {
        ImageView enlargeButton = (ImageView) mapFragmentContainer.findViewById(R.id.imageViewEnlarge);
        // The enlarge overlay is hidden while drawing so it does not show in the image, and shown
        // again after the draw.
        enlargeButton.setVisibility(View.GONE);

        mapFragmentContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = mapFragmentContainer.getMeasuredWidth();
        int h = mapFragmentContainer.getMeasuredHeight();
        // A container that measures zero or less, for example before layout, falls back to
        // 640×480.
        if (w<=0) w = 640;
        if (h<=0) h = 480;
        Bitmap bitmap;
        try
        {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        catch (final Exception e)
        {
            Log.e("RouteSummaryActivity", String.format("Exception in creating bitmap(%d,%d): %s", w, h, e.toString()));
            // If bitmap creation throws, no image path is recorded and null is returned.
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        Objects.requireNonNull(mapFragment.getMapView()).draw(canvas);
        enlargeButton.setVisibility(View.VISIBLE);

        File pictureDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File dir = new File(Objects.requireNonNull(pictureDirectory).getAbsolutePath() + "/canua/");
        dir.mkdirs();
        File file = new File(dir, "routemap.png");

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The path is cached and returned even when the write above threw, because those
        // exceptions are only printed.
        routeImagePath = file.getAbsolutePath();
        return routeImagePath;

    }

    private void updateButtonVisibility() {
        deleteButton.setVisibility(deleteAllowed ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(saveAllowed ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRouteChosen(Place routeDescription) {

    }

    @Override
    public void registerFragment(MapViewFragment fragment) {
        // The fragment reference is kept for drawing and scrolling. Its controls and
        // current-position marker are turned off so the map shows only the route.
        mapFragment = fragment;
        mapFragment.setControlsEnabled(false);
        mapFragment.setShowCurrentPosition(false);
    }

    @Override
    public void onRiverSelected(Warehouse riverDescription) {

    }

    @Override
    public void onLocationUpdate(org.osmdroid.events.ScrollEvent location) {

    }

    @Override
    public void centerMapToCurrentPosition(View view) {

    }


    public void changeRouteName(View view) {
        Log.d("RouteSummaryActivity","change it");
    }

    public void closeActivity(View view) {
        finish();
    }




    @Override
    public void openRouteSummary(View view) {

    }

    /**
     * Replaces the result 10 set in onCreate with 11 and closes, so the caller gets 11 only
     * through this handler.
     */
    public void deleteRoute(View view)
    {
        setResult(11);
        finish();
    }



    /**
     * Asks the data manager to save the route and keeps the returned path. A null path counts as
     * failure and shows the long error toast.
     */
    public void saveRoute(View view)
    {
        savedRoutePath = TCCApplication.getInstance().dataManager.saveRoute();
        if (savedRoutePath != null)
        {
            Toast.makeText(this, "Route gespeichert", Toast.LENGTH_SHORT).show();
            // The save button is disabled only when a view is passed, so a save started with a
            // null view leaves it enabled.
            if (view != null)
                saveButton.setEnabled(false);
        }
        else
        {
            Toast.makeText(this, "Probleme beim Speichern der Route!", Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Moves the map to the route's bounds instead of clearing anything, and returns null as the
     * overlay list. osmdroid's BoundingBox takes north, east, south, west, so maxLat, maxLon,
     * minLat, minLon.
     */
    @Override
    public List<UserTrackOverlay> clearHighlights()
    {
        org.osmdroid.util.BoundingBox bbox = new org.osmdroid.util.BoundingBox(routeData.getMaxLat(), routeData.getMaxLon(), routeData.getMinLat(), routeData.getMinLon());
        mapFragment.scrollToBoundingBox (bbox);
        return null;
    }

    public void startTracking(View view) {
        // Opens the tracking settings and finishes, so this summary is not left in the back stack.
        startActivity(TrackingSettingActivity.createIntent(this));
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Route route = TCCApplication.getInstance().dataManager.getRoute();

        Log.v("RouteSummaryActivity","creating RouteResultActivity");
        activity = this;
        // The route's map image is copied beside the saved routes.
        imageDirectory = new File(StoragePaths.getRoutePlanDirectory());
        imageDirectory.mkdirs();
        setContentView(R.layout.activity_route);

        routeName = TCCApplication.getInstance().dataManager.getRoute().getName();
        new GestureDetectorCompat(this.activity, new GestureListener());
        TextView measuresTextView = findViewById(R.id.routeMeasuresTextView);
        routeNameEditText = findViewById(R.id.editRouteName);
        // The name is shown read-only on this screen.
        routeNameEditText.setEnabled(false);
        ImageView mapImageView = findViewById(R.id.mapImageView);
        LinearLayout tapSwallower = findViewById(R.id.tapSwallower);
        // Consumes every touch on this layer, so taps do not reach the views beneath it.
        tapSwallower.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        deleteButton = findViewById(R.id.deleteRouteButton);
        saveButton = findViewById(R.id.saveRouteButton);
        ImageButton route_social_media = (ImageButton)findViewById(R.id.shareRouteSocialMedia);
        mapFragmentContainer = findViewById(R.id.mapFragmentContainer);
        LinearLayout mapImageContainer = findViewById(R.id.mapImageContainer);

        // Default result for any way of leaving. Only deleteRoute changes it.
        setResult(10);
        deleteAllowed = true;
        // Without permission to save routes, the share and save buttons are hidden.
        // updateButtonVisibility below hides save again through saveAllowed.
        if (UserProfile.sharedInstance().canSaveRoutes())
            saveAllowed = true;
        else
        {
            saveAllowed = false;
            route_social_media.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }

        final String name = route.getName();
        routeNameEditText.setText(name);
        routeData = TCCApplication.getInstance().dataManager.getBounds();
        // Clears any cached image path so the posted capture below renders a fresh image.
        routeImagePath = null;

        float dist = TCCApplication.getInstance().dataManager.getDistance();
        // The duration is boxed, so a null from the data manager would throw when it is unboxed at
        // intValue below.
        Long duration =  TCCApplication.getInstance().dataManager.getDuration();

        TextView distanceLabel= findViewById(R.id.distValueLabel);
        distanceLabel.setText(TrackFormatter.formatDistance((double) dist));
        TextView durationLabel= findViewById(R.id.durationValueLabel);
        durationLabel.setText(TrackFormatter.formatDuration(duration));
        measuresTextView.setText(TrackFormatter.formatTrackStats(duration.intValue(), (double) dist));
        updateButtonVisibility();
        // Keeps the keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Show map instead of image
        mapFragmentContainer.setVisibility(View.VISIBLE);
        mapImageContainer.setVisibility(View.GONE);

        // Posted to the map's container, so the capture runs once the map view is laid out.
        mapFragmentContainer.post(new Runnable() {
        @Override
        public void run() {
            // For example, a route named "Lahn" is copied as routeLahn.png. A null name gives
            // "routenull".
            copyRouteImage("route" + name);
        }});
    }



    /**
     * Sends the saved route file and the map image with ACTION_SEND_MULTIPLE, saving first if
     * nothing has been saved. Each attachment is added only if its path is non-null, so the list
     * can be empty.
     */
    public void sendRouteByEmail(View view)
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Canua Routenvorschlag");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"Diese Route habe ich geplant.");

        if( savedRoutePath== null)
            saveRoute(view);

        ArrayList<Uri> uris = new ArrayList<>();
        if( savedRoutePath!= null) {
            uris.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? toFileUri(new File(savedRoutePath)) : Uri.fromFile(new File(savedRoutePath)));
        }
        if( routeImagePath!= null) {
            uris.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? toFileUri(new File(routeImagePath)) : Uri.fromFile(new File(routeImagePath)));
        }


        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        startActivity(Intent.createChooser(emailIntent, "Email versenden"));
    }

    /**
     * Shares a fixed text and, if a map image exists, attaches it as a stream and switches the
     * MIME type to an image type.
     */
    public void shareRouteSocialMediaClicked(View view) {
        Intent route_social_intent = new Intent ();
        route_social_intent.setAction(Intent.ACTION_SEND);
        String imguri;

        String mime = "text/plain";

        String db = "Diese Tour habe ich mit canua für Android aufgezeichnet.";
        route_social_intent.putExtra(Intent.EXTRA_TEXT, db);
        if(routeImagePath != null)
        {
            imguri = routeImagePath;
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    toFileUri(new File(imguri)) : Uri.fromFile(new File(imguri));

            route_social_intent.putExtra(Intent.EXTRA_STREAM,uri);
            mime= "image/jpeg";
        }
        route_social_intent.setType(mime);
        // Lets the receiving app read the attached content URI.
        route_social_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(route_social_intent,"Teilen ..."));
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Closes the screen on a confirmed single tap.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d("canua:Gestures", "onSingleTapConfirmed: " + e.toString());
            finish();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("TAG", "onDown: ");
            // Returning true from onDown claims the gesture, so the rest of its events keep
            // arriving and single taps can be confirmed.
            return true;
        }
    }

}
