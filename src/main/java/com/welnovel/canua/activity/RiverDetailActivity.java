/*
 * Shows details for one river, which the launching intent passes as a Warehouse under "riverName":
 * its name, four text sections, parent river, sub-rivers, objects along the river, an
 * advertisement and a feedback entry. onCreate first sets up the views with every optional group
 * hidden or empty, then chains asynchronous loads. The river description from MapItemsCache fills
 * the texts and sub-river rows. Only after it arrives are the river's tracks requested, and the
 * first track's bounding box enables the map button before the river objects load. Back and "show
 * on map" finish this activity with a result code, and the map button hands back the box and the
 * warehouse id.
 */
package com.welnovel.canua.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welnovel.canua.R;
import com.welnovel.canua.cache.MapItemsCache;
import com.welnovel.canua.cache.PersistentCache;
import com.welnovel.canua.helpers.InfoFormatter;
import com.welnovel.canua.model.ApiClient;
import com.welnovel.canua.model.ImageLoader;
import com.welnovel.canua.model.Place;
import com.welnovel.canua.model.SharedPrefs;
import com.welnovel.canua.model.UserProfile;
import com.welnovel.canua.model.Warehouse;
import com.welnovel.canua.model2.BoundingBox;
import com.welnovel.canua.model2.ImageLink;
import com.welnovel.canua.model2.TrackObject;
import com.welnovel.canua.model2.WaterInfo;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class RiverDetailActivity extends AppCompatActivity {

    /**
     * Shows loading progress or the load error; it is hidden once the track or object load
     * completes.
     */
    private TextView statusText;
    private boolean parentIsObjectDetail;
    /**
     * Water id taken from the loaded description and null until it arrives; it feeds the feedback
     * intent, the track and object requests, and is stamped onto each listed place.
     */
    private Integer riverId;
    private Warehouse river;
    private TextView riverNameView;
    private TextView toolbarTitleView;
    private ImageButton backButton;
    private TextView feedbackRiverIdView;
    /**
     * Holds this activity so anonymous listeners can use it as Context and intent source, where
     * plain this would be the listener.
     */
    private AppCompatActivity contextActivity;

    private LinearLayout riverObjectsLayout;
    private LinearLayout scrollContent;
    /**
     * Box of the first track returned for the river; null when there is no track or loading
     * failed, and returned to the caller by the map button.
     */
    private BoundingBox boundingBox;
    private View showOnMapGroup;
    private Button showOnMapButton;
    private LinearLayout routeGroup;
    private LinearLayout advertisingGroup;
    private ImageView advertisingImage;
    private LinearLayout feedbackGroup;
    private View showParentRiverGroup;

    /**
     * Shows the group only for non-empty text, with markup stripped, and hides it otherwise; null
     * and "" behave the same. The TextView is cleared in the hidden case so text from an earlier
     * call does not linger.
     */
    private void setGroupText(int groupId, int textViewId, String text) {
        TextView textView = (TextView)findViewById(textViewId);
        if (text != null && text.length() > 0) {
            setGroupVisible(groupId, true);
            text = InfoFormatter.stripMarkup(text);
        } else {
            setGroupVisible(groupId, false);
            text = "";
        }
        textView.setText(text);
    }

    /**
     * The view behind groupId must be a LinearLayout or the cast throws.
     */
    private void setGroupVisible(int groupId, boolean visible) {
        LinearLayout group = (LinearLayout)findViewById(groupId);
        group.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each setter routes one WaterInfo text into its own group; passing null hides the group,
     * which onCreate uses to start with all four hidden.
     */
    private void setDescription(String description) {
        setGroupText(R.id.descriptionGroup, R.id.riverDescriptionTextView,
                InfoFormatter.stripMarkup(description));
    }

    private void setRestrictions(String restrictions) {
        setGroupText(R.id.restrictionsGroup, R.id.restrictionsTextView,
                InfoFormatter.stripMarkup(restrictions));
    }

    /**
     * Requests a region advertisement near the stored map center for the given edition. The group
     * is kept hidden while the image is pending and is shown only when a bitmap actually loads.
     */
    private void loadAdvertising(int editionId) {
        SharedPrefs prefs = SharedPrefs.getInstance();
        GeoPoint mapCenter = prefs.getMapCenter();
        ApiClient.getInstance().fetchAdvertisement("region", mapCenter, editionId, 0, new ApiClient.AdvertisementCallback() {
            @Override
            public void onAdvertisement(ImageLink imageItem) {
                ImageLoader.load(imageItem, new ImageLoader.Callback() {
                    @Override
                    public void onLoaded(final ImageLoader loader) {
                        // Callbacks may come from another thread, so the view changes are posted
                        // with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (loader != null && loader.getBitmap() != null) {
                                    advertisingImage.setImageBitmap(loader.getBitmap());
                                    // Without a URL the image is still shown but does not react to
                                    // taps.
                                    if (loader.getUrl() != null) {
                                        advertisingImage.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                UserProfile userProfile = UserProfile.sharedInstance();
                                                // Uri.encode escapes the ad target so it travels as
                                                // a single query value of the forwarding address,
                                                // next to the user id.
                                                String url = String.format("https://user.paddle-portal.example/forward?user=%s&version='1.6.3'&device='android'&forward=%s", userProfile.getUserUId(), Uri.encode(loader.getUrl()));
                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                startActivity(i);
                                            }
                                        });
                                    }
                                    advertisingGroup.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
            }
        });
        advertisingGroup.setVisibility(View.GONE);
    }

    /**
     * Adds the German label only for non-empty input, so "schiffbar" becomes "Befahrbarkeit:
     * schiffbar". Null or "" skips the prefix, which leaves the group hidden.
     */
    private void setNavigability(String navigability) {
        if (navigability != null && navigability.length() > 0) {
            navigability = String.format("Befahrbarkeit: %s", navigability);
        }
        setGroupText(R.id.navigablityGroup, R.id.navigablityTextView,InfoFormatter.stripMarkup(navigability));
    }

    /**
     * Called only after a description arrives, so the feedback group stays hidden when loading
     * fails.
     */
    private void setFeedbackRiverId(int riverId) {
        feedbackGroup.setVisibility(View.VISIBLE);
        feedbackRiverIdView.setText(String.format("Gewässer #%d", riverId));
    }

    private void setProblems(String problems) {
        setGroupText(R.id.problemsGroup, R.id.problemsTextView, InfoFormatter.stripMarkup(problems));
    }

    /**
     * Error path for a missing cache, a missing river or a null description: it replaces the
     * status text and drops any bounding box so the map button is not offered.
     */
    private void showLoadError() {
        statusText.setText("Laden der Gewässerinformation im Moment nicht möglich.");
        Log.i("RiverDetailActivity", "getRiverDescription::onError");

        boundingBox = null;
        showOnMapGroup.setVisibility(View.GONE);
    }

    /**
     * Builds a tappable row for the sub-river whose warehouse id is i, looked up in
     * PersistentCache. Tapping opens another instance of this activity for that river with request
     * code 77. The lookup result is used without a null check, so i must be a known warehouse id.
     */
    public View createRiverCell(Context context, LinearLayout parent, int i) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = li.inflate(R.layout.childriver_table_cell, parent, false);

        final TextView textView = (TextView) rowView.findViewById(R.id.cellTitle);
        PersistentCache cache = PersistentCache.getInstance();
        final Warehouse warehouse = cache.getWarehouse(i);
        textView.setText(warehouse.getName());
        rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent childRiverIntent = new Intent(contextActivity, RiverDetailActivity.class);
                childRiverIntent.putExtra("riverName", warehouse);
                childRiverIntent.putExtra("parentIsRiverDetail", true);
                startActivityForResult(childRiverIntent, 77);
            }
        });

        return rowView;
    }

    /**
     * Builds a row for one river object and stamps the current riverId onto the place before it is
     * passed on; i serves only the click log.
     */
    public View createRiverObjectCell(final Context context, LinearLayout parent, final int i, final Place place) {
        place.setWarehouseId(this.riverId);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = li.inflate(R.layout.river_objects_table_cell, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.cellTitle);
        TextView detailsView = (TextView) rowView.findViewById(R.id.cellDetails);

        textView.setText(InfoFormatter.stripMarkup(place.getName()));

        // %.1f rounds to one decimal in the default locale. For example, posKm 12.34 with
        // description "Wehr" gives "km 12.3 Wehr" (with a comma in German locales), and without a
        // description just "km 12.3".
        String pos = String.format("km %.1f", place.getPosKm());
        if (place.getDescription() != null && place.getDescription().length() > 0) {
            pos = String.format("%s %s", pos, place.getDescription());
        }
        detailsView.setText(InfoFormatter.stripMarkup(pos));

        // Keeps the place as the row tag so it can be recovered from the view.
        rowView.setTag(place);
        rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the object details for this place with request code 12234.
                Intent riverObjectDetailsIntent = new Intent(context, RiverObjectDetailsActivity.class);
                riverObjectDetailsIntent.putExtra("riverObject", place);
                riverObjectDetailsIntent.putExtra("parentIsRiverDetail", true);
                startActivityForResult(riverObjectDetailsIntent, 12234);
                if (parentIsObjectDetail) {
                }
                Log.i("RiverDetailActivity", String.format("RiverObject #%d clicked", i));
            }
        });

        return rowView;
    }

    /**
     * Prefills the feedback form with the river id, the username as email and the display name,
     * and starts it with request code 1.
     */
    public void feedbackButtonClicked(View v) {
        Integer whId = riverId;

        UserProfile userProfile = UserProfile.sharedInstance();

        Intent intent = new Intent(v.getContext(), FeedbackActivity.class);
        intent.putExtra("riverId", whId);
        intent.putExtra("Email", userProfile.getUsername());
        intent.putExtra("Question", String.format("Feedback zum Gewässer #%d", whId));
        intent.putExtra("UserName", userProfile.getDisplayName());
        intent.putExtra("formular", "Canua River Feedback");
        startActivityForResult(intent, 1);
    }

    /**
     * Only delegates, so none of the request codes this activity uses get special handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_river_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        contextActivity = this;

        Intent intent = getIntent();
        // The river may be absent. Later uses are guarded by the null check below, except the map
        // button, which only becomes visible through a load chain that requires a river.
        river = (Warehouse) intent.getSerializableExtra("riverName");
        parentIsObjectDetail = intent.getBooleanExtra("parentIsObjectDetail", false);

        statusText = (TextView) findViewById(R.id.activityStatus);

        advertisingGroup = findViewById(R.id.advertisingGroup);
        advertisingGroup.setVisibility(View.GONE);
        advertisingImage = findViewById(R.id.advertisingImage);

        toolbarTitleView = findViewById(R.id.toolbarTitle);
        toolbarTitleView.setText(R.string.toolsbar_title_river_details);

        this.riverNameView = findViewById(R.id.riverNameTextView);
        if(river!= null)
            this.riverNameView.setText(InfoFormatter.stripMarkup(river.getName()));

        // All four text groups start hidden until the description arrives.
        setDescription(null);
        setRestrictions(null);
        setNavigability(null);
        setProblems(null);

        backButton = (ImageButton)findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes with RESULT_CANCELED so the caller does not act on a map result.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        feedbackGroup = findViewById(R.id.feedbackGroup);
        feedbackGroup.setVisibility(View.GONE);

        feedbackRiverIdView = (TextView) findViewById(R.id.feedbackRiverId);

        showParentRiverGroup = findViewById(R.id.showParentRiverGroup);
        // INVISIBLE rather than GONE keeps the space reserved until the load decides whether to
        // show or drop it.
        showParentRiverGroup.setVisibility(View.INVISIBLE);

        showOnMapGroup = findViewById(R.id.showOnMapGroup);
        showOnMapGroup.setVisibility(View.INVISIBLE);
        showOnMapButton = (Button) findViewById(R.id.showOnMapButton);
        showOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hand the river's bounding box back to the caller for display on the map
                Intent returnIntent = new Intent();
                returnIntent.putExtra("boundingBox", boundingBox);
                returnIntent.putExtra("riverId", river.getWarehouseId());
                // RESULT_FIRST_USER marks the "show on map" outcome, so the caller can read the
                // box and id from the returned intent.
                setResult(Activity.RESULT_FIRST_USER,returnIntent);
                finish();
            }
        });

        routeGroup = findViewById(R.id.verlaufGroup);
        routeGroup.setVisibility(View.GONE);

        riverObjectsLayout = (LinearLayout) findViewById(R.id.riverObjectsLayout);
        scrollContent = (LinearLayout) findViewById(R.id.scrollViewContent);

        MapItemsCache cache = MapItemsCache.getInstance();

        // Both the cache instance and the river from the intent are needed; if either is missing,
        // the activity goes straight to the error state.
        if (cache != null && river != null) {
            loadAdvertising(river.getEditionId());

            cache.getRiverDescription(river.getWarehouseId(), new MapItemsCache.RiverDescriptionCallback() {
                @Override
                public void onDescription(WaterInfo riverInfo) {
                    Log.i("RiverDetailActivity", "getRiverDescription::onGotDescription");

                    if (riverInfo != null) {

                        // riverId is first assigned here, and the later track and object requests
                        // depend on it.
                        riverId = riverInfo.getWhId();

                        setFeedbackRiverId(riverId);

                        setDescription(riverInfo.getDescription());
                        setRestrictions(riverInfo.getRestrictions());
                        setNavigability(riverInfo.getNavigability());
                        setProblems(riverInfo.getProblems());

                        // A positive parent id shows a button that opens the parent river in a new
                        // instance of this activity with request code 77; zero or less hides the
                        // group.
                        if (riverInfo.getParentWaterId() > 0) {
                            showParentRiverGroup.setVisibility(View.VISIBLE);
                            Button parentRiverButton = (Button)findViewById(R.id.showParentRiverButton);
                            final Warehouse parentRiver = PersistentCache.getInstance().getWarehouse(riverInfo.getParentWaterId());
                            parentRiverButton.setText(parentRiver.getName());
                            parentRiverButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent parentRiverIntent = new Intent(contextActivity, RiverDetailActivity.class);
                                    parentRiverIntent.putExtra("riverName", parentRiver);
                                    parentRiverIntent.putExtra("parentIsRiverDetail", true);
                                    startActivityForResult(parentRiverIntent, 77);
                                    if (parentIsObjectDetail) {
                                    }
                                    Log.i("RiverDetailActivity", String.format("River #%d clicked", riverInfo.getParentWaterId()));
                                }
                            });
                        } else {
                            showParentRiverGroup.setVisibility(View.GONE);
                        }

                        if (riverInfo.getSections() != null && riverInfo.getSections().size() > 0) {
                            routeGroup.setVisibility(View.VISIBLE);
                            View rowView;
                            // Iterates from last to first, and addView appends, so a section list
                            // [a, b, c] appears as c, b, a.
                            for (int i = riverInfo.getSections().size() - 1; i >= 0; i--) {
                                rowView = createRiverCell(contextActivity, riverObjectsLayout, riverInfo.getSections().get(i));
                                riverObjectsLayout.addView(rowView);
                            }
                        }

                        // Tracks are requested only after the description has loaded, because the
                        // request needs riverId.
                        ArrayList<Integer> ids = new ArrayList<>();
                        ids.add(riverId);
                        MapItemsCache.getInstance().getRiverTracks(ids, new MapItemsCache.RiverTrackCallback() {
                            @Override
                            public void onTrackObjects(List<TrackObject> items) {
                                // Sets the default result to cancelled before either button sets
                                // another one.
                                setResult(Activity.RESULT_CANCELED);

                                if (items != null && items.size() > 0) {
                                    showOnMapGroup.setVisibility(View.VISIBLE);
                                    // Only the first track's box is used; any further tracks are
                                    // ignored here.
                                    TrackObject track = items.get(0);

                                    boundingBox = track.getBbox();

                                    statusText.setText(R.string.statusLoadingRivers);
                                    // River objects are loaded only when a track exists, and their
                                    // rows are appended after any sub-river rows already in the
                                    // layout.
                                    MapItemsCache.getInstance().getRiverObjects(riverId, new ApiClient.ObjectListCallback() {
                                        @Override
                                        public void onObjects(List<Place> objects) {
                                            if (objects != null && objects.size() > 0) {
                                                routeGroup.setVisibility(View.VISIBLE);
                                                List<Integer> alreadyListedGroups = new ArrayList<>();
                                                View rowView;
                                                // i walks the list backwards while j counts up from
                                                // 0, so three objects are added in the order 2, 1, 0
                                                // with j values 0, 1, 2.
                                                for (int i = objects.size() - 1, j = 0; i >= 0; i--, j++) {
                                                    rowView = createRiverObjectCell(contextActivity, riverObjectsLayout, j,objects.get(i));
                                                    riverObjectsLayout.addView(rowView);
                                                }
                                            }
                                            // The status text is hidden whether or not objects
                                            // were found.
                                            statusText.setVisibility(View.GONE);
                                        }
                                    });

                                } else {
                                    // Without a track there is nothing to show on the map, so the
                                    // box is dropped and the map button and status text are
                                    // hidden.
                                    boundingBox = null;
                                    showOnMapGroup.setVisibility(View.GONE);
                                    statusText.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        // A null description is treated as a load error.
                        showLoadError();
                    }
                }
            });
        } else {
            showLoadError();
        }
    }
}
