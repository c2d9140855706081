/*
 * Shows the result of a recorded or stored GPX track, either as a stored PNG snapshot of the map
 * or as a live map fragment that draws the track and then swaps itself for a bitmap snapshot.
 * onCreate reads a "bundle" extra whose "Caller" value picks one of three setups, and the shared
 * fields trackTempPath, gpxPath and trackImagePath then decide which view is shown and what gets
 * saved or shared. Saving copies the temporary GPX file and the track image into the track
 * directory under a minute-precision timestamp name. Tapping the image, e-mailing and uploading to
 * eFB all save the track first while gpxPath is still null, and a tap opens TrackViewActivity with
 * the saved GPX path.
 */
package com.welnovel.canua.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;

import com.welnovel.canua.R;
import com.welnovel.canua.app.TCCApplication;
import com.welnovel.canua.custom.UserTrackOverlay;
import com.welnovel.canua.fragments.MapViewFragment;
import com.welnovel.canua.helpers.StoragePaths;
import com.welnovel.canua.helpers.TrackFormatter;
import com.welnovel.canua.model.ApiClient;
import com.welnovel.canua.model.Place;
import com.welnovel.canua.model.UserProfile;
import com.welnovel.canua.model.Warehouse;
import com.welnovel.gpx.FastGpxScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

public class TrackResultActivity extends AppCompatActivity  implements MapViewFragment.MapInteractionListener {

    /**
     * Always false; it is only passed as the second argument of every gpxParser.scan call in this
     * class.
     */
    private final boolean disabled = false;
    private GestureDetectorCompat gestureDetector;
    private ImageView mapImageView;
    private TextView measuresTextView;
    private EditText trackNameEdit;
    private String caller;
    private CheckBox publicCheckBox;
    private boolean allowDelete;
    private boolean allowSave;
    /**
     * GPX file that scan reads and saveTrack copies; it comes from the "GPXTempFile" extra, or
     * loadTrackFiles points it at the stored file.
     */
    private String trackTempPath;
    private MapViewFragment mapFragment;
    private String gpxFileName = null;
    private File trackImageFile;
    private File gpxFile;
    private FastGpxScanner gpxParser;
    /**
     * Stays null until the track is saved or loaded from storage; the tap, e-mail and eFB handlers
     * treat null as "not saved yet" and call saveTrack first.
     */
    private String gpxPath = null;
    private FrameLayout mapFragmentContainer;
    private LinearLayout mapImageContainer;
    private LinearLayout tapSwallowLayout;
    private Button sendToEfbButton;
    private AppCompatActivity hostActivity;
    private BoundingBox boundingBox;
    private Button deleteTrackButton;
    private Button saveTrackButton;
    private String defaultTrackName;
    /**
     * Null means no image exists yet, so getTrackImagePath captures one. A non-null value at the
     * end of onCreate shows the static image instead of the map fragment, and it makes
     * clearHighlights return null.
     */
    private String trackImagePath = null;
    /**
     * Holds the track directory, which is created in onCreate; both the saved GPX files and the
     * saved PNG files are written here.
     */
    private File trackImageDir = null;

    //Update eFB Link dialog
    private AlertDialog.Builder efbUpdateDialogBuilder;
    private AlertDialog efbUpdateDialog;
    private TextView efbInfoTitleView;
    private TextView efbInfoTextView;
    private TextView efbInfoLinkView;
    private TextView efbInfoCancelView;

    //Update successful dialog
    private AlertDialog.Builder efbSuccessDialogBuilder;
    private AlertDialog efbSuccessDialog;
    private TextView efbSuccessTitleView;
    private TextView efbSuccessTextView;
    private TextView efbSuccessLinkView;
    private TextView efbSuccessCancelView;

    /**
     * The single scanner instance is reused by loadTrackFiles and clearHighlights, each of which
     * rescans a path into it.
     */
    public TrackResultActivity() {
        gpxParser = new FastGpxScanner();
    }

    /**
     * Builds a content URI through FileProvider; the authority string has to match a FileProvider
     * configured for the app, or getUriForFile throws.
     */
    private Uri toShareUri(File filePath) {
        return FileProvider.getUriForFile(hostActivity, "com.welnovel.canua.fileprovider", filePath);
    }

    /**
     * copies one regular file from one place to another one (only for O/S filesystem files)
     *
     * @param src  source file
     * @param dst  destination file
     * @throws IOException  in case the copying gets interrupted or the destination file can't be written
     */
    private void copyFile(File src, File dst) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. The nested finally blocks close the
        // output and then the input even if a write throws, and an existing destination is
        // truncated and overwritten.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                int bytesRead;
                byte[] buf = new byte[1024];
                while ((bytesRead = in.read(buf)) > 0) {
                    out.write(buf, 0, bytesRead);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * copy the visible trackMap image file to the track storage folder
     *
     * @param trackName  a name string used for saving the track image
     */
    private void copyTrackImage(String trackName) {
        // May capture the map through getTrackImagePath when no image exists yet. trackImagePath
        // is set to the destination before copying, so later shares attach the file in the track
        // directory.
        String trackImageSrcPath = getTrackImagePath();
        if (trackImageSrcPath != null) {
            String trackImageName = String.format("%s.png", trackName);
            File trackImageSrc = new File(trackImageSrcPath);
            File trackImageDst = new File(trackImageDir, trackImageName);
            trackImagePath = trackImageDst.getAbsolutePath();

            // copy the trackImage file
            try {
                // Skips a missing source, and skips the case where source and destination are the
                // same file. Opening a FileOutputStream on the source itself would truncate it
                // before it is read.
                if (trackImageSrc.exists() && !trackImageSrc.equals(trackImageDst)) {
                    copyFile(trackImageSrc, trackImageDst);
                }
            } catch (IOException ex) {
                Log.e("TrackResultActivity", "Copying of track image file failed");
                ex.printStackTrace();
            }
        }
    }

    /**
     * load track images/files and GPX tracks by a given filename
     *
     */
    private void loadTrackFiles() {
        // String.replace changes every ".gpx" occurrence, so a file named "tour.gpx" pairs with
        // "tour.png" in the same directory.
        String trackImageFileName = gpxFileName.replace(".gpx", ".png");

        gpxFile = new File(StoragePaths.getTrackDirectory(), gpxFileName);
        gpxPath = gpxFile.getAbsolutePath();
        // trackTempPath is pointed at the stored file so that saveTrack and clearHighlights read
        // the same data.
        trackTempPath = gpxPath;
        gpxParser.scan(trackTempPath, disabled);
        trackImageFile = new File(StoragePaths.getTrackDirectory(), trackImageFileName);
        // Null when no PNG exists, which makes onCreate show the map fragment so that a snapshot
        // can be taken later.
        trackImagePath = trackImageFile.exists() ? trackImageFile.getAbsolutePath() : null;
    }

    /**
     * returns the stored track image path or, if there is none, calls the captureTrackMap method
     *
     * @return the path string of the track image
     */
    private String getTrackImagePath() {
        // Returns the cached path, or captures the map on first use. The result can be null if the
        // bitmap could not be created.
        String trackMapImagePath;

        if(trackImagePath != null) {
            trackMapImagePath = trackImagePath;
        } else {
            trackMapImagePath = captureTrackMap();
        }
        return trackMapImagePath;
    }

    /**
     * Captures the map view of the map fragment and saves the bitmap to the app's external pictures folder
     *
     * @return  the track image file path
     */
    private String captureTrackMap() {
        // The enlarge icon is hidden while drawing so it does not appear in the snapshot, and it
        // is made visible again after the draw.
        ImageView enlargeImageView = mapFragmentContainer.findViewById(R.id.imageViewEnlarge);

        FrameLayout rootView = mapFragmentContainer;
        enlargeImageView.setVisibility(View.GONE);
        // measure(0, 0) passes UNSPECIFIED specs, so the measured size is the content's preferred
        // size, which can be 0.
        rootView.measure(0, 0);
        int measuredWidth = rootView.getMeasuredWidth();
        int measuredHeight = rootView.getMeasuredHeight();

        // fall back to a default size if the container has no measured size
        if(measuredWidth <= 0) measuredWidth = 640;
        // For example, a container measured at 0x0 gives a 640x480 bitmap, which at 4 bytes per
        // ARGB_8888 pixel is 1,228,800 bytes.
        if(measuredHeight <= 0) measuredHeight = 480;
        Bitmap bitmap = null;
        try {
              bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
              Log.e("TrackResultActivity", String.format("Exception in creating bitmap(%d,%d): %s", measuredWidth, measuredHeight, e.toString()));
              // Returning null makes copyTrackImage skip the image, so only the GPX file is saved.
              return null;
        }
        Canvas canvas = new Canvas(bitmap);
        // Draws the fragment's own view, not the container, onto the canvas that is backed by the
        // bitmap.
        mapFragment.getView().draw(canvas);
        enlargeImageView.setVisibility(View.VISIBLE);

        // store the bitmap in the app's external pictures folder

        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Uses the app-specific external pictures folder; the result of mkdirs is not checked.
        File rootDir = new File(storageDir.getAbsolutePath() + "/canua/");

        rootDir.mkdirs();

        // A fixed name is used, so each capture overwrites the previous snapshot.
        File file = new File(rootDir,"trackmap" + ".png");

        OutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The path is cached, so later getTrackImagePath calls reuse this file instead of
        // capturing again.
        trackImagePath = file.getAbsolutePath();

        return trackImagePath;
    }

    /**
     * Shows or hides the buttons using the flags read from the extras in onCreate.
     */
    private void updateButtonVisibility() {
        // show/hide delete track button
        deleteTrackButton.setVisibility(allowDelete ? View.VISIBLE : View.GONE);

        // show/hide save track button
        saveTrackButton.setVisibility(allowSave ? View.VISIBLE : View.GONE);
    }

    /**
     * Receives the touches that mapImageView's touch listener forwards through gestureDetector.
     */
    class TrackGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("TAG", "onDown: ");

            // don't return false here or else none of the other
            // gestures will work
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            Log.d("canua:Gestures", "onLongPress: " + event.toString());
        }

        // calls the full-screen TrackViewActivity
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d("canua:Gestures", "onSingleTapConfirmed: " + e.toString());
            // Saves first so that TrackViewActivity gets a real file path; passing null leaves the
            // save button enabled.
            if (gpxPath == null) {
                saveTrack(null);
            }
            Intent intent = new Intent(hostActivity, TrackViewActivity.class);
            intent.putExtra("GPXFile", gpxPath);
            // Request code 9234 identifies this launch in any result that comes back.
            startActivityForResult(intent, 9234);

            return true;
        }
    }

    /**
     * Only logs a message; the name field is disabled in onCreate.
     */
    public void changeTrackName(View view) {
        Log.d("TrackResultActivity", "change it");
    }

    /**
     * Finishes with the current result code: 10 as set in onCreate, or 11 after a delete.
     */
    public void closeActivity(View view) {
        finish();
    }

    /**
     * Works only for tracks loaded from storage, because only loadTrackFiles sets gpxFile. The GPX
     * and PNG files are deleted only after the user confirms, and the return values of delete are
     * ignored.
     */
    public void deleteTrack(View view) {
        if (gpxFile != null) {
            // first ask the user through a messageBox, if the track should really be deleted
            new AlertDialog.Builder(hostActivity)
                    .setTitle("Track löschen")
                    .setMessage("Wollen Sie diesen Track löschen?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            gpxFile.delete();
                            // trackImageFile is set together with gpxFile in loadTrackFiles, so it
                            // is non-null here even if the PNG does not exist.
                            trackImageFile.delete();   // delete also the track Map overlay image
                            // Result 11 tells the caller the track was deleted, as opposed to the
                            // default 10.
                            setResult(11);
                            finish();
                        }})
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Called through the map listener interface to get the overlays to draw. It rescans
     * trackTempPath and builds one overlay per non-empty segment, numbered consecutively. For
     * example, segment sizes [5, 0, 3] give overlays 0 and 1. It then centers on the scanned
     * bounds and requests a snapshot.
     */
    @Override
    public  List<UserTrackOverlay> clearHighlights() {
        if (trackImagePath != null) {
            // if we have a stored trackImage (mapFragment will not be used), no TrackLine Highlighting is needed
            return null;
        }
        ArrayList<UserTrackOverlay> highlightedTracks = new ArrayList<>();
        int graphicCounter = 0;
        gpxParser.scan(trackTempPath, disabled);
        FastGpxScanner.Bounds trackBounds = gpxParser.getTrackMetaData().getBounds();
        // BoundingBox takes north, east, south and west in that order. This replaces any box taken
        // from the extras.
        boundingBox = new BoundingBox(trackBounds.getMaxLat(), trackBounds.getMaxLon(),
                trackBounds.getMinLat(), trackBounds.getMinLon());
        ArrayList<ArrayList<GeoPoint>> tracks = gpxParser.getTracks();
        for (int i=0; i<tracks.size(); i++) {
            ArrayList<GeoPoint> currentTrack = tracks.get(i);
            if (currentTrack.size() > 0) {
                UserTrackOverlay polyLine = new UserTrackOverlay(graphicCounter);
                polyLine.setPoints(currentTrack);
                highlightedTracks.add(polyLine);
                graphicCounter++;
            }
        }
        mapFragment.centerMap(boundingBox.getCenter(), false);
        mapFragment.scrollToBoundingBox(boundingBox);
        // now create a bitmap of the map view and show it instead of the mapFragment
        mapFragment.showMapSnapshot(boundingBox, new MapViewFragment.BitmapCallback() {

            @Override
            public void onBitmapReady(Bitmap bitmap) {
                Log.i("TrackResultActivity", "trackImage Bitmap created. Switching view from fragment to static image.");
                // The views are changed on the UI thread because the callback does not guarantee
                // which thread it runs on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the view shows the snapshot; trackImagePath stays null, so a later
                        // save still captures the map through captureTrackMap.
                        mapImageView.setImageBitmap(bitmap);
                        mapFragmentContainer.setVisibility(View.GONE);
                        mapImageContainer.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        return highlightedTracks;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("TrackResultActivity", "creating TrackResultActivity");
        hostActivity = this;
        // The directory is created before any save writes the GPX and PNG files into it.
        trackImageDir = new File(StoragePaths.getTrackDirectory());
        trackImageDir.mkdirs();

        setContentView(R.layout.activity_track_result);

        defaultTrackName = getString(R.string.DefaultTrackName);

        // Feeds TrackGestureListener from mapImageView's touch listener set below.
        gestureDetector = new GestureDetectorCompat(hostActivity, new TrackGestureListener());

        measuresTextView = findViewById(R.id.trackMeasuresTextView);
        trackNameEdit = findViewById(R.id.editTrackName);

        //For now the editfield is disabled
        trackNameEdit.setEnabled(false);
        mapImageView = findViewById(R.id.mapImageView);

        mapImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        publicCheckBox = findViewById(R.id.trackPublicSwitch);

        publicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Log.i("TrackResultActivity", String.format("CheckBox changed to %s", isChecked? "On" : "Off"));
            }
        });

        tapSwallowLayout = findViewById(R.id.tapSwallower);

        // Consuming every touch stops taps from reaching the views underneath this layout.
        tapSwallowLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // swallow tap event and do not allow pass through
                return true;
            }
        });

        sendToEfbButton = findViewById(R.id.sendTrackToEFBButton);
        // The eFB button is shown only when the user profile holds an access token.
        sendToEfbButton.setVisibility(UserProfile.sharedInstance().hasAccessToken() ? View.VISIBLE : View.GONE);

        deleteTrackButton = findViewById(R.id.deleteTrackButton);
        saveTrackButton = findViewById(R.id.saveTrackButton);

        mapFragmentContainer = findViewById(R.id.mapFragmentContainer);
        mapImageContainer = findViewById(R.id.mapImageContainer);

        // Default result code; deleteTrack replaces it with 11.
        setResult(10);

        Intent intent = getIntent();
        // The "bundle" extra and its "Caller" string must be present; otherwise the calls below
        // throw a NullPointerException.
        Bundle extras = intent.getBundleExtra("bundle");

        allowDelete = extras.getBoolean("AllowTrackDelete", false);
        // If the keys are absent, the save button is shown and the delete button is hidden.
        allowSave = extras.getBoolean("AllowTrackSave", true);
        caller = extras.getString("Caller");
        String trackName = extras.getString("TrackName", defaultTrackName);
        trackNameEdit.setText(trackName);
        trackTempPath = extras.getString("GPXTempFile");

        // MyToursActivity loads stored files, and the image is shown only if a PNG exists.
        // TrackingStartActivity is a fresh recording whose stats come from the extras.
        // TourenActivity leaves trackImagePath null, so the block after updateButtonVisibility
        // sets the final visibility.
        if (caller.equalsIgnoreCase("MyToursActivity")) {
            gpxFileName = extras.getString("GPXFile", "");
            String trackMeasuresText = extras.getString("TrackSummary", "");
            measuresTextView.setText(trackMeasuresText);
            loadTrackFiles();
        } else if (caller.equalsIgnoreCase("TrackingStartActivity")) {
            boundingBox = extras.getParcelable("BoundingBox");
            trackImagePath = null;
            Double trackLength = extras.getDouble("trackLength", 0);
            // The duration is read as a long and narrowed to int for the formatter.
            int runningTime = (int) extras.getLong("trackDuration", 0);
            String trackMeasuresText = TrackFormatter.formatTrackStats(runningTime, trackLength);
            measuresTextView.setText(trackMeasuresText);
        } else if (caller.equalsIgnoreCase("TourenActivity")) {
            mapFragmentContainer.setVisibility(View.GONE);
            mapImageContainer.setVisibility(View.VISIBLE);
            trackImagePath = null;
        } else {
            Log.e("TrackResultActivity", "Unknown caller for this activity!");
        }

        updateButtonVisibility();

        // disable soft keyboard popup when activity opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // decodeFile returns null for an unreadable file, which leaves the ImageView empty.
        if(trackImagePath != null) {
            Log.i("TrackResultActivity", "trackImagePath != null, showing mapImage");
            Bitmap bitmap = BitmapFactory.decodeFile(trackImagePath);
            mapImageView.setImageBitmap(bitmap);
            // which frame group to show (fragment or image)?
            mapFragmentContainer.setVisibility(View.GONE);
            mapImageContainer.setVisibility(View.VISIBLE);
        } else {
            Log.i("TrackResultActivity", "trackImagePath == null, showing mapFragment");
            // placeholder image for the ImageView while the map fragment is shown
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.my_tracks); 
            mapImageView.setImageBitmap(bitmap);
            // which frame group to show (fragment or image)?
            mapFragmentContainer.setVisibility(View.VISIBLE);
            mapImageContainer.setVisibility(View.GONE);
        }
        ImageView enlargeImageView = mapFragmentContainer.findViewById(R.id.imageViewEnlarge);
        // Keeps the enlarge icon drawn above the map inside the container.
        enlargeImageView.bringToFront();
    }

   @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRiverSelected(Warehouse warehouse) {
    }

    @Override
    public void onRouteChosen(Place toPlace) {
    }

    /**
     * The fragment hands itself over here; clearHighlights and captureTrackMap need mapFragment,
     * so they must run only after this call.
     */
    @Override
    public void registerFragment(MapViewFragment fragment) {
        mapFragment = fragment;
        fragment.setControlsEnabled(false);
        fragment.setShowCurrentPosition(false);
    }

    @Override
    public void onLocationUpdate(org.osmdroid.events.ScrollEvent currentPos) {
    }

    @Override
    public void openRouteSummary(View view) {
    }

    @Override
    public void centerMapToCurrentPosition(View view) {
    }

    /**
     * The name has minute precision, for example 8 date digits, an underscore and 4 time digits
     * plus ".gpx", so two saves in the same minute overwrite the same files. gpxPath is set only
     * if the copy succeeds.
     */
    public void saveTrack(View view) {
        // create a filename string
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
        String trackName = sdf.format(new Date());
        String savedGpxFileName = String.format("%s.gpx", trackName);
        File srcTrackFile = new File(trackTempPath);
        File dstTrackFile = new File(trackImageDir, savedGpxFileName);

        // copy the GPS tracking data file
        try {
            copyFile(srcTrackFile, dstTrackFile);
            gpxPath = dstTrackFile.getAbsolutePath();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // copy the track visible image file
        copyTrackImage(trackName);
        // A null view means the call came from code, not from the button, so the button stays
        // enabled.
        if (view != null) {
            saveTrackButton.setEnabled(false);
        }
    }

    /**
     * Attaches up to two streams: the GPX file if saving succeeded, and the track image if one
     * exists after the save.
     */
    public void sendTrackByEmail(View view) {
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_SUBJECT,"Eine Nachricht von Canua");
        email.putExtra(Intent.EXTRA_TEXT,"Das war meine Tour ");

        if (gpxPath == null) {
            saveTrack(view);
        }

        ArrayList<Uri> uriList = new ArrayList<>();
        if (gpxPath != null) {
            uriList.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? toShareUri(new File(gpxPath)) : Uri.fromFile(new File(gpxPath)));
        }

        if (trackImagePath != null) {
            uriList.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? toShareUri(new File(trackImagePath)) : Uri.fromFile(new File(trackImagePath)));
        }

        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        startActivity(Intent.createChooser(email, "Email versenden"));
    }

    /**
     * The track is saved first, then online access and a linked eFB id are checked. Without an id,
     * the link dialog is shown instead of uploading.
     */
    public void sendTrackToEfbClicked(View view) {
        // save the track first, if needed
        if (gpxPath == null) {
                saveTrack(view);
        }
        if (TCCApplication.getInstance().isOnline()) {
            if (UserProfile.sharedInstance().hasEfbId()) {
                // send track to eFB, if successful, show a pop-up about the efb inbox
                ApiClient.getInstance().uploadTrack(gpxPath, new ApiClient.UploadCallback() {
                    @Override
                    public void onUploaded(boolean success) {
                        if (success) {
                            Toast.makeText(TrackResultActivity.this, "Der Track wurde ans eFB Konto gesendet.", Toast.LENGTH_SHORT).show();
                            showEfbSuccessDialog();
                        } else {
                            Toast.makeText(TrackResultActivity.this, "Der Track kann im Moment nicht ans eFB gesendet werden. Dies kann auch bedeuten, dass dieser Track bereits gesendet wurde.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // show a pop-up about linking the eFB account
                showEfbInfoDialog();
            }
        } else {
            String offlineText = getString(R.string.YOU_ARE_OFFLINE);
            Toast.makeText(this, offlineText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A new builder, view and dialog are created on each call, replacing the previous field
     * values.
     */
    private void showEfbInfoDialog() {
        efbUpdateDialogBuilder = new AlertDialog.Builder(this);
        View efbInfoView = getLayoutInflater().inflate(R.layout.popup_efb_trackupdate_info, null);

        efbInfoTitleView = efbInfoView.findViewById(R.id.popup_efb_info_title);
        efbInfoTextView = efbInfoView.findViewById(R.id.popup_efb_info_text);
        efbInfoCancelView = efbInfoView.findViewById(R.id.popup_efb_info_cancle);
        efbInfoLinkView = efbInfoView.findViewById(R.id.popup_efb_info_link);
        TextView efbLinkView = efbInfoView.findViewById(R.id.popup_efb_info_efb);

        efbUpdateDialogBuilder.setView(efbInfoView);
        efbUpdateDialog = efbUpdateDialogBuilder.create();

        //show dialog
        efbUpdateDialog.show();

        // The link opens SettingsActivity and finishes this activity, then dismisses the dialog.
        efbInfoLinkView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TrackResultActivity.this, SettingsActivity.class);
                startActivity(intent);
                finish();
                efbUpdateDialog.dismiss();
            }
        });

        efbInfoCancelView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                efbUpdateDialog.dismiss();
            }
        });

        efbLinkView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target address is inserted as the %s argument of the forwarding URL.
                String url = String.format("https://redirect.example/forward?user=canua&version='1.6.3'&device='android'&forward=%s", "https://efb.kanu-efb.de");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                efbUpdateDialog.dismiss();
            }
        });
    }

    /**
     * Built fresh on each call, like the info dialog; it is shown only after a successful upload.
     */
    private void showEfbSuccessDialog() {
        efbSuccessDialogBuilder = new AlertDialog.Builder(this);
        View efbSuccessView = getLayoutInflater().inflate(R.layout.popup_efb_trackupdate_successfully_info, null);

                efbSuccessTitleView = efbSuccessView.findViewById(R.id.popup_efb_upload_title);
                efbSuccessTextView = efbSuccessView.findViewById(R.id.popup_efb_upload_text);
                efbSuccessLinkView = efbSuccessView.findViewById(R.id.popup_efb_upload_link);
                efbSuccessCancelView = efbSuccessView.findViewById(R.id.popup_efb_upload_cancle);

                efbSuccessDialogBuilder.setView(efbSuccessView);
                efbSuccessDialog = efbSuccessDialogBuilder.create();

                //show dialog
                efbSuccessDialog.show();

                efbSuccessLinkView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TCCApplication.getInstance().isOnline()) {
                            String url = "efb.kanu-efb.de";
                            if (!url.startsWith("https://")) {
                                url = "https://" + url;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            efbSuccessDialog.dismiss();
                        } else {
                            String offlineText = getString(R.string.YOU_ARE_OFFLINE);
                            Toast.makeText(TrackResultActivity.this, offlineText, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                efbSuccessCancelView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        efbSuccessDialog.dismiss();
                    }
                });
    }

    /**
     * Shares plain text only, unless an image path already exists. This method does not save or
     * capture first.
     */
    public void shareTrackSocialMediaClicked(View view) {
        Intent shareTrackIntent = new Intent();
        shareTrackIntent.setAction(Intent.ACTION_SEND);
        shareTrackIntent.putExtra(Intent.EXTRA_TEXT, "Diese Tour habe ich mit canua für Android aufgezeichnet.");
        String mimeType = "text/plain";

        if (trackImagePath != null) {
            shareTrackIntent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? toShareUri(new File(trackImagePath)) : Uri.fromFile(new File(trackImagePath)));
            mimeType = "image/jpeg";
        }

        shareTrackIntent.setType(mimeType);
        // The flag lets the receiving app read the content URI attached on API 24 and later.
        shareTrackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareTrackIntent, "Teilen ..."));
    }
}
