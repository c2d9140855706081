/*
 * Shows the planning map, lets the user pick a place on it and make it the start or end of a
 * route, and reacts to the results of the detail, summary and login screens it opens. The map
 * fragment hands itself over through registerFragment and then calls back into onRouteChosen,
 * onRiverSelected, clearHighlights and centerMapToCurrentPosition, which all work through
 * mapFragment. Route state is not kept here but in the application's dataManager: the start and
 * end buttons write into it, and the end button and the result handler read its waypoints to
 * decide on a one-time warning about routes crossing several waters. The info panel, the filter
 * popover and the bottom bar are shown and hidden by visibility or layout height, and all three
 * are wired up in onCreate.
 */
package com.welnovel.canua.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.welnovel.gpx.GpxParser;
import com.welnovel.gpx.Route;
import com.welnovel.gpx.RoutePoint;
import com.welnovel.canua.R;
import com.welnovel.canua.RiverObjectIcons;
import com.welnovel.canua.app.TCCApplication;
import com.welnovel.canua.cache.PersistentCache;
import com.welnovel.canua.custom.UserTrackOverlay;
import com.welnovel.canua.fragments.FilterView;
import com.welnovel.canua.helpers.InfoFormatter;
import com.welnovel.canua.helpers.LocationHelper;
import com.welnovel.canua.helpers.StoragePaths;
import com.welnovel.canua.fragments.MapViewFragment;
import com.welnovel.canua.model.Coordinate;
import com.welnovel.canua.model.Place;
import com.welnovel.canua.model.UserProfile;
import com.welnovel.canua.model.Warehouse;
import com.welnovel.canua.model2.BoundingBox;

import org.apache.commons.io.FileUtils;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hosts the MapViewFragment and implements its listener interface; the bottom menu comes from
 * BottomMenuActivity and is set up again in onResume.
 */
public class PlanningActivity extends BottomMenuActivity implements MapViewFragment.MapInteractionListener {

    private static final String TAG = "PlanningActivity";

    /**
     * Builds a plain explicit intent with no extras, so an activity opened this way has no
     * "bundle" extra and readSavedRoute shows no saved route.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, PlanningActivity.class);
    }

    private MapViewFragment mapFragment;
    /**
     * Cached result of readSavedRoute, filled by clearHighlights while it is null. A null result
     * is not cached, so without a saved route the intent is checked again on every later
     * clearHighlights call.
     */
    private List<UserTrackOverlay> savedRoute;
    /**
     * The filter popover; filterSettingsClicked returns at once while this is still null, which is
     * the case before onCreate has looked it up.
     */
    private LinearLayout popoverContainer = null;
    private LinearLayout riverInfoLayout;
    private TextView riverObjectTitle;
    private TextView riverObjectDescription;
    private ImageView riverObjectIcon;
    private ImageButton infoButton;
    private Button routeStartButton;
    private Button routeEndButton;
    /**
     * Built on the first centerMapToCurrentPosition call, and only when Play Services are
     * available.
     */
    private GoogleApiClient locationClient;

    private RiverObjectIcons objectIconProvider;

    /**
     * Set once the cross-water route warning has been shown, whether from the end button or from
     * an activity result, so the dialog appears at most once per activity instance.
     */
    private boolean routeWarningShown = false;
    private boolean playServicesAvailable = false;
    /**
     * Makes the Play Services check run only on the first centerMapToCurrentPosition call; its
     * outcome is kept in playServicesAvailable for all later calls.
     */
    private boolean locationClientInitialized = false;


    /**
     * Hides the panel and caches its child views; onRouteChosen writes into these views, so this
     * must run first. A tap on the panel background takes onRouteChosen's null branch, which hides
     * the panel and shows the search again.
     */
    private void bindInfoViews(LinearLayout riverInfoLayout) {
        // if tapping on the background, deselect the info view
        riverInfoLayout.setVisibility(View.GONE);
        riverInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlanningActivity.this.onRouteChosen((Place) null);
            }
        });
        riverObjectIcon = (ImageView) riverInfoLayout.findViewById(R.id.riverObjectIcon);
        riverObjectTitle = (TextView) riverInfoLayout.findViewById(R.id.riverObjectTitle);
        riverObjectDescription = (TextView) riverInfoLayout.findViewById(R.id.riverObjectDescription);
        infoButton = (ImageButton) riverInfoLayout.findViewById(R.id.infoButton);
        routeEndButton = (Button) riverInfoLayout.findViewById(R.id.routeEndButton);
        routeStartButton = (Button) riverInfoLayout.findViewById(R.id.routeStartbutton);
    }


    /**
     * Collapses the bottom bar to height 0 while the soft keyboard is judged to be open and
     * restores wrap_content when it is judged closed; only the layout listener set up in onCreate
     * calls it.
     */
    private void updateBottomBarForKeyboard(boolean softKeyboardShown) {
        ViewGroup bottomBar = (ViewGroup) findViewById(R.id.bottomBarContainer);
        if (bottomBar != null) {
            ViewGroup.LayoutParams lp = bottomBar.getLayoutParams();
            if (softKeyboardShown) {
                Log.i(TAG, "softKeyboardShown=true -> Hiding bottomBar");
                lp.height = 0;
            } else {
                Log.i(TAG, "softKeyboardShown=false -> Showing bottomBar");
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            bottomBar.setLayoutParams(lp);
        } else {
            Log.d(TAG, "Unexpected!!!!!!!!!! Keyboard shown but bottomBarContainer not found????");
        }
    }

    private FilterView filterSelector;
    private LinearLayout filterSelectLayout;
    /**
     * Display height in pixels, read once in onCreate; the layout listener divides it by the root
     * view's bottom edge to decide whether the keyboard is open.
     */
    private int screenHeight;

    /**
     * Returns true only on SUCCESS. For a user-resolvable error it also passes the result and
     * request code 9000 to googleAPI.showErrorDialogFragment; false is returned either way.
     */
    private boolean checkPlayServices(Context context){
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.showErrorDialogFragment(this, result,
                        9000);
            }
            return false;
        }
        return true;
    }

    /**
     * Tints the menu button with a fixed colour while the route overlay has active filters and
     * clears the tint otherwise; it runs at the end of onCreate and before each popover toggle.
     */
    private void updateMenuButtonTint() {
        final ImageButton button = (ImageButton) findViewById(R.id.menuButton);
        if (mapFragment.getRouteOverlay().hasActiveFilters()) {
            button.setColorFilter(Color.argb(255, 0x3D, 0x62, 0xA6));
        } else {
            button.clearColorFilter();
        }

    }

    @Override
    public void onRiverSelected(Warehouse selectedRiverName) {
        final Intent intent = new Intent(this, RiverDetailActivity.class);
        intent.putExtra("riverName", selectedRiverName);
        startActivityForResult(intent, 1);
    }


    /**
     * Trying to let the user select a route point for creating routes or center the map around that
     * route point.
     */
    @Override
    public void onRouteChosen(final Place place) {
        // A new selection while the panel is already visible closes the panel instead of switching
        // to the new place, so the place argument is ignored in that case.
        if (place == null || riverInfoLayout.getVisibility() == View.VISIBLE) {
            riverInfoLayout.setVisibility(View.GONE);
            mapFragment.setSearchLayoutVisible(true);
            return;
        }
        // at this point we should have something selected.
        mapFragment.setSearchLayoutVisible(false);
        riverInfoLayout.setVisibility(View.VISIBLE);

        if (place.getType() == 2000) {
            // 2000 is for warehouses
            Warehouse warehouse = PersistentCache.getInstance().getWarehouse(place.getWarehouseId());
            // A warehouse id that PersistentCache cannot resolve closes the panel again, undoing
            // the show above.
            if (warehouse == null) {
                riverInfoLayout.setVisibility(View.GONE);
                mapFragment.setSearchLayoutVisible(true);
            } else {
                String name = warehouse.getName();
                riverObjectTitle.setText(name);
                riverObjectDescription.setText("");
                riverObjectIcon.setImageDrawable(null);
                // no planning for warehouses
                routeStartButton.setVisibility(View.GONE);
                routeEndButton.setVisibility(View.GONE);
                final Activity activity = this;
                // Uses the same request code 12234 as the river-object details below, so both
                // results go through one branch of onActivityResult.
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Intent intent = new Intent(activity, RiverDetailActivity.class);
                        intent.putExtra("riverName", warehouse);
                        PlanningActivity.this.startActivityForResult(intent, 12234);
                    }
                });
            }
            return;
        }

        final String name = InfoFormatter.stripMarkup(place.getName());
        final String type = InfoFormatter.formatPlaceName(place);
        // For example, a posKm of 12.34 and a type text T give "km 12.3 T"; %.1f rounds to one
        // decimal and uses the default locale's decimal separator.
        final String km = String.format("km %.1f %s", place.getPosKm(), type);
        final int iconType = place.getType();
        final Drawable icon = objectIconProvider.largeIcon(iconType);

        riverObjectTitle.setText(name);
        riverObjectDescription.setText(km);
        riverObjectIcon.setImageDrawable(icon);
        final Activity thisActivity = this;
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(thisActivity, RiverObjectDetailsActivity.class);
                intent.putExtra("riverObject", place);
                PlanningActivity.this.startActivityForResult(intent, 12234);
            }
        });

        // If we don't have lat/lon values, we can't determine a position
        if (place.getLat() != 0D) {
            routeStartButton.setEnabled(true);
            routeStartButton.setVisibility(View.VISIBLE);
            routeEndButton.setVisibility(View.VISIBLE);
            // END is enabled only when isNodeOnRoute returns true for this place's warehouse id,
            // while START is enabled for any place that has coordinates.
            if (TCCApplication.getInstance().dataManager.isNodeOnRoute(place.getWarehouseId())) {
                routeEndButton.setEnabled(true);
            } else {
                // disable END button
                routeEndButton.setEnabled(false);
            }
        } else {
            // The buttons are disabled as well as hidden, so a place whose latitude is exactly 0
            // can neither start nor end a route.
            routeStartButton.setVisibility(View.GONE);
            routeEndButton.setVisibility(View.GONE);
            routeStartButton.setEnabled(false);
            routeEndButton.setEnabled(false);
        }

        // Both button listeners are replaced on every selection, so each click acts on the place
        // captured by this call. START hands the place's coordinate, warehouse id, name and km to
        // planRoute, then restarts tracking and closes the panel.
        routeStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Coordinate searchStart = new Coordinate(
                        place.getLat(),
                        place.getLon());
                TCCApplication.getInstance().dataManager.planRoute(
                        searchStart, place.getWarehouseId(), place.getName(), place.getPosKm().floatValue());
                mapFragment.startLocationTracking();
                riverInfoLayout.setVisibility(View.GONE);
                mapFragment.setSearchLayoutVisible(true);
            }
        });

        // END passes the same data to setEndPoint; it then reads waypoint 0 from dataManager to
        // compare warehouse ids for the warning.
        routeEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Coordinate searchStart = new Coordinate(
                        place.getLat(),
                        place.getLon());
                TCCApplication.getInstance().dataManager.setEndPoint(
                        searchStart, place.getWarehouseId(), place.getName(), place.getPosKm().floatValue());

                mapFragment.startLocationTracking();
                riverInfoLayout.setVisibility(View.GONE);
                mapFragment.setSearchLayoutVisible(true);
                if (!routeWarningShown) {

                    // warn once when the first route point lies on another warehouse than this point
                    if (TCCApplication.getInstance().dataManager.getWaypoints().get(0).getWhId()
                            != place.getWarehouseId()
                    ) {
                        routeWarningShown = true;
                        AlertDialog.Builder alert2Builder = new AlertDialog.Builder(thisActivity);
                        alert2Builder.setTitle("Route mit Übergängen")
                                .setMessage("Die Routenberechnung über mehrere Gewässer ist eine Funktion " +
                                        "in der Erprobungsphase. Du kannst uns helfen: melde " +
                                        "merkwürdige Routen mit der Feedback-Funktion an uns " +
                                        "zurück, damit die Funktion verbessert werden kann.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alert2Builder.create().show();
                    }
                }
            }
        });
    }


    @Override
    public void registerFragment(MapViewFragment mapViewFragment) {
        this.mapFragment = mapViewFragment;
        mapViewFragment.setSearchEnabled(true);
    }

    @Override
    public void onLocationUpdate(org.osmdroid.events.ScrollEvent location) {
    }

    @Override
    public void centerMapToCurrentPosition(View view) {
        if (!locationClientInitialized) {
            playServicesAvailable = checkPlayServices(this);
            if (playServicesAvailable) {
                locationClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .build();
            }
            locationClientInitialized = true;
        }

        if (playServicesAvailable) {
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            // Returns silently when neither fine nor coarse location permission is granted; no
            // permission request is made here.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                return;
            }
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>(){
                @Override
                public void onSuccess(Location location) {
                    if(location != null) {
                        GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                        mapFragment.centerMap(geoPoint, true);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.d(TAG, "Error trying to get last GPS location");
                    e.printStackTrace();
                }
            });
        }
        else {
            // Use default search on instantiated location client
            Location location = LocationHelper.getBestLocation(this, locationClient);

            if (location != null) {
                final GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                mapFragment.centerMap(geoPoint, true);
            }
        }
    }


    @SuppressWarnings("all")
    public void filterSettingsClicked(final View view) {
        if (popoverContainer == null) {
            return;
        }
        updateMenuButtonTint();

        filterSelector.bindSettings(mapFragment.getRouteOverlay());
        popoverContainer.setVisibility(popoverContainer.getVisibility() == View.GONE
                ? View.VISIBLE : View.GONE
        );
    }


    @Override
    public List<UserTrackOverlay> clearHighlights() {
        if (savedRoute == null) {
            savedRoute = readSavedRoute();
        }
        return savedRoute;
    }

    /**
     * The route of the GPX file that My tours hands over in the "bundle" extra, as a line on the
     * map, which is zoomed to it once; null without such a file.
     */
    private List<UserTrackOverlay> readSavedRoute() {
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle == null) {
            return null;
        }
        final List<GeoPoint> points = new ArrayList<>();
        try {
            // The file name comes from the "GPXFile" key inside the bundle and is resolved against
            // the route plan directory. The points of all routes in the file go into one list, so
            // two routes in one file are drawn as a single connected line.
            File file = new File(StoragePaths.getRoutePlanDirectory(), bundle.getString("GPXFile"));
            for (Route route : GpxParser.parse(FileUtils.readFileToString(file, "UTF-8")).getRoutes()) {
                for (RoutePoint point : route.getRoutePoints()) {
                    points.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                }
            }
        } catch (IOException e) {
            // A read failure is only logged; when no points were collected, the method then
            // returns null.
            Log.e(TAG, "reading the saved route failed: " + e);
        }
        if (points.isEmpty()) {
            return null;
        }
        UserTrackOverlay line = new UserTrackOverlay(0);
        line.setPoints(points);
        mapFragment.zoomToBoundingBox(org.osmdroid.util.BoundingBox.fromGeoPoints(points));
        return Collections.singletonList(line);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 12234:
            case 1:
                // Runs for every result from the detail screens, before the result code is looked
                // at.
                mapFragment.updateFabVisibility();
                switch (resultCode) {
                    case 3:
                        mapFragment.startLocationTracking();
                        riverInfoLayout.setVisibility(View.GONE);
                        mapFragment.setSearchLayoutVisible(true);
                        // isRoundTrip() is evaluated first and && stops when it is false, so get(0)
                        // and get(1) run only when a route exists.
                        if (!routeWarningShown) {
                            // warn once when the first two route points lie on different warehouses
                            if (TCCApplication.getInstance().dataManager.isRoundTrip()
                                    && TCCApplication.getInstance().dataManager.getWaypoints().get(0).getWhId()
                                    != TCCApplication.getInstance().dataManager.getWaypoints().get(1).getWhId()
                            ) {
                                routeWarningShown = true;
                                AlertDialog.Builder alert2Builder = new AlertDialog.Builder(this);
                                alert2Builder.setTitle("Route mit Übergängen")
                                        .setMessage("Die Routenberechnung über mehrere Gewässer ist eine Funktion " +
                                                "in der Erprobungsphase. Du kannst uns helfen: melde " +
                                                "merkwürdige Routen mit der Feedback-Funktion an uns " +
                                                "zurück, damit die Funktion verbessert werden kann.")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                alert2Builder.create().show();
                            }
                        }
                        break;
                    case 1:
                        // zoom to the river passed back in the result
                        final Bundle extras = data.getExtras();
                        if (extras != null) {
                            // The bounding box is read untyped and cast to the app's model2
                            // BoundingBox; getInt gives 0 for riverId when that extra is missing.
                            final BoundingBox boundingBox = (BoundingBox) extras.get("boundingBox");
                            final int riverId = extras.getInt("riverId");
                            mapFragment.zoomToRiver(riverId, boundingBox);
                        }
                    default:
                        break;
                }
                break;

            case 8766: {
                switch (resultCode) {
                    // Result 11 clears the route in dataManager, stops and starts location
                    // tracking again, and refreshes the FAB visibility.
                    case 11:
                        TCCApplication.getInstance().dataManager.clearRoute();
                        mapFragment.stopLocationTracking();
                        mapFragment.startLocationTracking();
                        mapFragment.updateFabVisibility();
                        break;
                    default:
                        break;
                }

            }

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Context context = getApplicationContext();
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
        objectIconProvider = new RiverObjectIcons(this);

        setContentView(R.layout.activity_planning);

        popoverContainer = (LinearLayout) findViewById(R.id.popoverContainer);
        // The filter view is looked up inside the popover, not in the whole activity layout.
        filterSelectLayout = (LinearLayout) popoverContainer.findViewById(R.id.filterSelectView);

        popoverContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // touch up closes the popover
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    filterSettingsClicked(popoverContainer);
                }
                return true; // consume the event
            }
        });

        filterSelector = new FilterView(filterSelectLayout);
        riverInfoLayout = (LinearLayout) findViewById(R.id.riverpointinfo1);
        bindInfoViews(riverInfoLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            final Display display = wm.getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;

            final View activityRootView = findViewById(R.id.activity_planning);
            activityRootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                    // Only real size changes count: an unchanged bottom edge, or a zero bottom
                    // before or after the change, is ignored.
                    if (bottom != bottomWas && 0 != bottom && 0 != bottomWas) {
                        // For example, a screenHeight of 1920 and a root bottom of 1000 give a
                        // ratio of 1.92, which is above 1.2, so the keyboard counts as shown; a
                        // bottom of 1800 gives about 1.07, so it counts as hidden.
                        final double ratio = screenHeight / ((double) bottom);
                        final boolean softKeyboardIsShown = ratio > 1.2;
                        updateBottomBarForKeyboard(softKeyboardIsShown);
                    }
                }
            });

        }
        // Reads mapFragment, so the fragment must already have registered itself by this point.
        updateMenuButtonTint();
    }

    @Override
    public void onLowMemory() {
        Log.i(TAG, "onLowMemory() was called");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets up the bottom menu with item id 102 on every resume, not just on first creation.
        setupBottomMenu(102 /* itemId */);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.i(TAG, String.format("PlanningActivity::onTrimMemory(%d) was called", level));
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                break;
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_COMPLETE:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_UI_HIDDEN:
                mapFragment.handleTrimMemory(level);
                break;
            default:
                Log.i(TAG, String.format("Unknown level %d in onTrimMemory", level));
                break;
        }
    }

    /**
     * The route summary needs an access token; its result comes back as request code 8766. Without
     * a token, OK opens LoginActivity with the registration page and Cancel just closes the
     * dialog.
     */
    @Override
    public void openRouteSummary(View view) {
        if (UserProfile.sharedInstance().hasAccessToken()) {
            Intent intent = new Intent(this, RouteSummaryActivity.class);
            startActivityForResult(intent, 8766);
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.login_required_title).
                    setMessage(R.string.login_required_text)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }
                    )
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(PlanningActivity.this, LoginActivity.class);
                                    intent.putExtra("barTitle", "Registrieren");
                                    intent.putExtra("uri", TCCApplication.serverUrl("https://accounts.example/register"));
                                    startActivity(intent);
                                }
                            }
                    ).show();
        }
    }
}
