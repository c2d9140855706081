/*
 * Shows the details of one river place passed in the launching intent: its title, its description,
 * its contact rows, an advertisement and the name of its river with kilometre positions. onCreate
 * reads the place and binds the views to the fields, then starts the loaders, which fill views
 * later from background or callback threads. Tapping the river name, feedback, tour buttons, phone
 * and website leads to other activities or back to the caller. Child results from the river detail
 * screen are passed on to this screen's own caller, and the tour buttons return result code 3 with
 * the river id.
 */
package com.welnovel.canua.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovel.canua.R;
import com.welnovel.canua.app.TCCApplication;
import com.welnovel.canua.cache.MapItemsCache;
import com.welnovel.canua.cache.PersistentCache;
import com.welnovel.canua.helpers.InfoFormatter;
import com.welnovel.canua.model.ApiClient;
import com.welnovel.canua.model.Coordinate;
import com.welnovel.canua.model.ImageLoader;
import com.welnovel.canua.model.Place;
import com.welnovel.canua.model.SharedPrefs;
import com.welnovel.canua.model.UserProfile;
import com.welnovel.canua.model.Warehouse;
import com.welnovel.canua.model2.BoundingBox;
import com.welnovel.canua.model2.ImageLink;
import com.welnovel.canua.model2.WaterInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class RiverObjectDetailsActivity extends AppCompatActivity {

    /**
     * Set in onCreate before loadAdvertising runs; hidden while the advertisement loads and shown
     * once a bitmap arrives.
     */
    private LinearLayout advertisingGroup;
    private ImageView advertisingImage;

    private LinearLayout waterNameGroup;
    private TextView riverNameView;

    /**
     * The place from the "riverObject" extra; onCreate finishes early when it is null, so the
     * other methods assume it is set.
     */
    private Place riverObject;
    /**
     * True when the river detail screen opened this one; a tap on the river name then returns to
     * it instead of opening another river detail.
     */
    private boolean fromRiverDetail;

    /**
     * Must run on the UI thread; both callers in loadAdvertising post to the main looper before
     * calling it.
     */
    private void showAdvertising(Bitmap bitmap, final String url) {

        advertisingImage.setImageBitmap(bitmap);
        if (url != null) {
            advertisingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Wraps the target in a forwarding request carrying the user's id, with the
                    // target percent-encoded so its own query characters stay inside the forward
                    // parameter.
                    String s = String.format("https://user.service.example/forward?user=%s&version='1.6.3'&device='android'&forward=%s", UserProfile.sharedInstance().getUserUId(), Uri.encode(url));

                    Intent k = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                    RiverObjectDetailsActivity.this.startActivity(k);
                }
            });
        }
    }

    /**
     * Hides a row when its data is null or empty and shows the data otherwise; height 0 together
     * with INVISIBLE collapses the row so no gap is left.
     */
    private void updateInfoRow(LinearLayout container, TextView textView, String data) {

        ViewGroup.LayoutParams lp = container.getLayoutParams();

        // An address of "" collapses the row just as null does, while "Hauptstr. 1" sets the
        // height to WRAP_CONTENT and shows the text.
        if (data == null || data.length() <= 0) {
            lp.height = 0;
            container.setVisibility(View.INVISIBLE);
        } else {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            container.setVisibility(View.VISIBLE);
            textView.setText(data);
        }

        container.setLayoutParams(lp);
    }

    /**
     * Request code 1 is matched in onActivityResult; the flag tells the river detail screen that
     * it was opened from here.
     */
    private void openRiverDetail(final Warehouse item) {
        Intent resultIntent = new Intent(RiverObjectDetailsActivity.this, RiverDetailActivity.class);
        resultIntent.putExtra("riverName", item);
        resultIntent.putExtra("parentIsObjectDetail", true);
        startActivityForResult(resultIntent, 1);
    }

    /**
     * The group stays hidden unless the cache returns water info for the place's warehouse id, so
     * places without river data show no river row.
     */
    private void loadRiverName() {

        waterNameGroup.setVisibility(View.GONE);
        if ((MapItemsCache.getInstance() != null) && (riverObject != null)) {
            final int warehouseId = riverObject.getWarehouseId();
            MapItemsCache.getInstance().getRiverDescription(warehouseId, new MapItemsCache.RiverDescriptionCallback() {
                @Override
                public void onDescription(final WaterInfo waterInfo) {
                    if (waterInfo != null) {
                        waterNameGroup.setVisibility(View.VISIBLE);

                        // A warehouse found in the persistent cache supplies both the display name
                        // and the click target.
                        Warehouse warehouse = PersistentCache.getInstance().getWarehouse(warehouseId);

                        String riverNameString = null;
                        if (warehouse != null) {
                            riverNameView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Coming back from the river detail screen with result 0 ends
                                    // this screen, so the detail screen is not stacked twice.
                                    if (fromRiverDetail) {
                                        setResult(0);
                                        finish();
                                    } else {
                                        openRiverDetail(warehouse);
                                    }
                                }
                            });
                            riverNameString = warehouse.getName();
                        } else {
                            // With no cached warehouse, the id itself is shown, e.g. id 17 gives
                            // "wh_id 17".
                            riverNameString = String.format(Locale.GERMANY, "wh_id %d", warehouseId);
                            MapItemsCache.getInstance().getRiverNames("", new MapItemsCache.RiverNamesCallback() {
                                @Override
                                public void onRiverNames(List<Warehouse> items) {

                                }
                            });
                        }

                        // The German locale gives decimal commas: name "X" with 12.5 and 14.0
                        // becomes "X, 12,5 km bis 14,0 km", and without an end position it becomes
                        // "X, 12,5 km".
                        if (riverObject.getPosKmEnd() != null) {
                            riverNameString = String.format(Locale.GERMANY, "%s, %.1f km bis %.1f km", riverNameString, riverObject.getPosKm(), riverObject.getPosKmEnd());
                        } else {
                            riverNameString = String.format(Locale.GERMANY, "%s, %.1f km", riverNameString, riverObject.getPosKm());
                        }
                        riverNameView.setText(riverNameString);
                    }
                }
            });
        }
    }

    /**
     * Chooses the advertisement source: places with an id of at least 1000 and a URL load their
     * own image, and all others ask the API for one. Because the group is hidden at the end of
     * this method, a result that arrives later will still make it visible.
     */
    private void loadAdvertising() {

        org.osmdroid.util.GeoPoint mapCenter = SharedPrefs.getInstance().getMapCenter();

        // For example, place 1200 with a URL downloads its image URL, while place 42, or place
        // 1200 without a URL, takes the API branch.
        if ((riverObject.getPlaceId() >= 1000) && (riverObject.getUrl() != null)) {
            final String imageUrl = riverObject.getImageUrl();
            final String url = (String) riverObject.getUrl();

            if (imageUrl != null) {

                // The download runs off the main thread, since network access there is not allowed
                // on Android.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        // A potentially time consuming task.
                        try {
                            // download the advertising image
                            URL newurl = new URL(imageUrl);
                            Bitmap bitmap = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());

                            // update UI
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    advertisingGroup.setVisibility(View.VISIBLE);
                                    showAdvertising(bitmap, url);
                                }
                            });

                        } catch (MalformedURLException e) {
                            Log.e("RiverObjectDetails", "Exception: " + e.toString());
                        } catch (Exception e) {
                            Log.e("RiverObjectDetails", "Loading image failed: " + e.toString());
                        }
                    }
                });

                thread.start();
            }
        } else {
            Warehouse warehouse = PersistentCache.getInstance().getWarehouse(riverObject.getWarehouseId());

            // The edition id of the cached warehouse is sent when there is one, and 0 otherwise,
            // together with the map centre and the place id.
            ApiClient.getInstance().fetchAdvertisement("region", mapCenter, warehouse != null ? warehouse.getEditionId() : 0, riverObject.getPlaceId(), new ApiClient.AdvertisementCallback() {
                @Override
                public void onAdvertisement(ImageLink ad) {
                    ImageLoader.load(ad, new ImageLoader.Callback() {
                        @Override
                        public void onLoaded(final ImageLoader loader) {
                            // The image loader callback may arrive on another thread, so the views
                            // are updated through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loader != null) {
                                        // No bitmap means the group stays hidden.
                                        if (loader.getBitmap() != null) {
                                            Bitmap bitmap = loader.getBitmap();
                                            String url = loader.getUrl();
                                            showAdvertising(bitmap, url);
                                            advertisingGroup.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }

        // make advertisement invisible while it is being loaded
        advertisingGroup.setVisibility(View.GONE);
    }

    /**
     * The four show methods differ only in their view ids and the field they pass to
     * updateInfoRow.
     */
    private void showAddress() {
        TextView textView = findViewById(R.id.adressText);
        LinearLayout linearLayout = findViewById(R.id.objDetailAdressGroup);

        updateInfoRow(linearLayout, textView, (String) riverObject.getAddress());
    }

    private void showTelephone() {
        TextView textView = findViewById(R.id.telephoneText);
        LinearLayout linearLayout = findViewById(R.id.objDetailTelephoneGroup);

        updateInfoRow(linearLayout, textView, (String)riverObject.getPhone());
    }

    private void showEmail() {
        TextView textView = findViewById(R.id.emailText);
        LinearLayout linearLayout = findViewById(R.id.objDetailEmailGroup);

        updateInfoRow(linearLayout, textView, (String)riverObject.getEmail());
    }

    private void showWebsite() {
        TextView textView = findViewById(R.id.websiteText);
        LinearLayout linearLayout = findViewById(R.id.objDetailWebsiteGroup);

        // The place URL also drives the website row that websiteTextViewClicked opens.
        updateInfoRow(linearLayout, textView, (String)riverObject.getUrl());
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void favoriteButtonClicked(View view) {
        Log.i("RiverObjectDetails", "favoriteButtonClicked clicked");
    }

    /**
     * The username is sent as the e-mail, and the question names both ids, e.g. "Feedback zum
     * Objekt #1200 am Gewässer #17".
     */
    public void feedbackButtonClicked(View view) {
        UserProfile userProfile = UserProfile.sharedInstance();

        Intent resultIntent = new Intent(view.getContext(), FeedbackActivity.class);
        resultIntent.putExtra("riverObject", riverObject);

        resultIntent.putExtra("Email", userProfile.getUsername());
        resultIntent.putExtra("Question", String.format("Feedback zum Objekt #%d am Gewässer #%d", riverObject.getPlaceId(), riverObject.getWarehouseId()));
        resultIntent.putExtra("UserName", userProfile.getDisplayName());
        resultIntent.putExtra("formular", "Canua Objekt Feedback");

        // Request code 12234 is matched in onActivityResult to show the send result.
        startActivityForResult(resultIntent, 12234);
    }

    /**
     * Request 1 comes from openRiverDetail and request 12234 from feedbackButtonClicked; any other
     * request code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 1) {

            BoundingBox bbox = null;
            int riverId = 0;
            Bundle extras;

            switch (resultCode) {
                // Result 1 carries a bounding box and river id, which are passed up unchanged with
                // result 1 and end this screen too, so the caller gets the river selection.
                case 1:
                    extras = intent.getExtras();
                    if (extras != null) {
                        bbox = (BoundingBox)extras.get("boundingBox");
                        riverId = extras.getInt("riverId");
                    }

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("boundingBox", bbox);
                    resultIntent.putExtra("riverId", riverId);
                    setResult(1, resultIntent);
                    finish();
                    break;
                // Result 2 keeps this screen open without passing anything on.
                case 2:
                    break;
                default:
                    Log.e("RiverObjectDetails", String.format("Unknown resultCode (%d) in onActivityResult", resultCode));
                    break;
            }
        } else if (requestCode == 12234) {
            switch (resultCode) {
                // Result codes 101 and 102 from the feedback screen map to success and failure
                // toasts; any other code shows nothing.
                case 101:
                    Toast.makeText(getApplicationContext(), "Feedback wurde gesendet", Toast.LENGTH_LONG).show();
                    break;
                case 102:
                    Toast.makeText(getApplicationContext(), "Senden gescheitert", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_river_object_details);

        TextView titleView = (TextView) findViewById(R.id.title);
        TextView descriptionView = (TextView) findViewById(R.id.description);
        Button tourStartButton = (Button) findViewById(R.id.tourStartButton);
        Button tourEndButton = (Button) findViewById(R.id.tourEndButton);
        TextView feedbackTextView= (TextView) findViewById(R.id.feedbackTextView);
        TextView toolbarTitle= (TextView) findViewById(R.id.toolbarTitle);

        Intent intent = getIntent();
        // The place must come as a Serializable extra under "riverObject"; feedbackButtonClicked
        // sends it on under that key too.
        riverObject = (Place)intent.getSerializableExtra("riverObject");
        fromRiverDetail = intent.getBooleanExtra("parentIsRiverDetail", false);

        intent.putExtra("parentIsRiverDetail", true);

        // With no place there is nothing to show, so the screen ends and returns before any method
        // that reads riverObject can run.
        if (riverObject != null) {
            feedbackTextView.setText(String.format("Gewässer: %d\nObjekt: %d", riverObject.getWarehouseId(), riverObject.getPlaceId()));
        } else {
            LinearLayout group = findViewById(R.id.feedbackGroup);
            group.setVisibility(View.GONE);
            finish();
            return;
        }
        titleView.setText(InfoFormatter.stripMarkup(riverObject.getName()));
        descriptionView.setText(InfoFormatter.formatPlaceName(riverObject));
        toolbarTitle.setText(riverObject.getTypeCode());

        // image view
        advertisingGroup = findViewById(R.id.advertisingGroup);
        advertisingImage = findViewById(R.id.advertisingImage);

        // waterName, riverName field
        waterNameGroup = findViewById(R.id.objDetailWaterName);
        riverNameView = findViewById(R.id.riverName);

        // The advertisement and river name load in the background, while the contact rows are
        // filled at once from the place.
        loadAdvertising();
        showAddress();
        showTelephone();
        showEmail();
        showWebsite();
        loadRiverName();

        // A latitude of exactly 0 counts as a place without a position, so both tour buttons are
        // hidden and disabled.
        if (riverObject.getLat() != 0) {
            tourStartButton.setEnabled(true);
            tourStartButton.setVisibility(View.VISIBLE);

            tourEndButton.setVisibility(View.VISIBLE);
            // The end button is shown but disabled unless the place's warehouse is already on the
            // planned route.
            if (TCCApplication.getInstance().dataManager.isNodeOnRoute(riverObject.getWarehouseId())) {
                tourEndButton.setEnabled(true);
            } else {
                tourEndButton.setEnabled(false);
            }
        } else {
            tourStartButton.setVisibility(View.GONE);

            tourEndButton.setVisibility(View.GONE);

            tourStartButton.setEnabled(false);
            tourEndButton.setEnabled(false);
        }

        tourStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add track
                TCCApplication.getInstance().dataManager.planRoute(
                        new Coordinate(riverObject.getLat(), riverObject.getLon()),
                        riverObject.getWarehouseId(), riverObject.getName(), riverObject.getPosKm().floatValue()
                );
                Intent intent = new Intent();
                intent.putExtra("riverId", riverObject.getWarehouseId());
                setResult(3, intent);
                finish();
            }
        });

        tourEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove track
                TCCApplication.getInstance().dataManager.setEndPoint(
                        new Coordinate(riverObject.getLat(), riverObject.getLon()),
                        riverObject.getWarehouseId(), riverObject.getName(), riverObject.getPosKm().floatValue()
                );
                Intent intent = new Intent();
                intent.putExtra("riverId", riverObject.getWarehouseId());
                setResult(3, intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void shareButtonClicked(View view) {
        Log.i("RiverObjectDetails", "shareButton clicked");
    }

    /**
     * The tapped text is used as the number, e.g. "0123 456" gives the URI "tel:0123 456" for the
     * dialer.
     */
    public void telephoneTextViewClicked(View view) {
        String uri = String.format("tel:%s", (String) ((TextView)view).getText());

        if (uri != null && uri.length() > 0) {
            Intent intent = null;
            try {
                // ACTION_DIAL only fills in the dialer; the call is not placed.
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(view.getContext(), R.string.ERR_LAUNCH_PHONE_APP, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    public void websiteTextViewClicked(View view) {
        String uri = (String) ((TextView)view).getText();

        if (uri != null && uri.length() > 0) {

            if (!uri.startsWith("http")) {
                uri = "https://" + uri;
            }

            Intent intent = null;
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(view.getContext(), R.string.ERR_OPEN_EXST_BROWSER, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }
}
