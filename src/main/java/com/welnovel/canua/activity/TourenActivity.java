/*
 * Shows a scrolling list of tour cards with a navigation drawer, a toolbar drawer toggle, a map
 * button and a bottom menu. onCreate requests a "story" advertisement and loads its image. Only
 * inside that image-load callback does buildCards flatten the tour catalog into cards and attach a
 * CardAdapter. Drawer clicks go through NavItemClickListener to onNavItemSelected, which opens
 * HTML pages, settings or the launch screen. If PersistentCache reports a track left from a crash,
 * a recovery screen is started, and onActivityResult then resets the track, reloads it into
 * TrackResultActivity, or leaves it alone.
 */
package com.welnovel.canua.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnovel.canua.R;
import com.welnovel.canua.adapter.CardAdapter;
import com.welnovel.canua.cache.PersistentCache;
import com.welnovel.canua.custom.TrackStatistics;
import com.welnovel.canua.fragments.MapViewFragment;
import com.welnovel.canua.helpers.AssetDrawables;
import com.welnovel.canua.helpers.TourBookLoader;
import com.welnovel.canua.model.ApiClient;
import com.welnovel.canua.model.BookCatalog;
import com.welnovel.canua.model.ImageLoader;
import com.welnovel.canua.model.MenuItem2;
import com.welnovel.canua.model.SharedPrefs;
import com.welnovel.canua.model.UserProfile;
import com.welnovel.canua.model2.ImageLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds on BottomMenuActivity, whose setupBottomMenu and navigateTo are used with the codes 101
 * and 102.
 */
public class TourenActivity extends BottomMenuActivity {

    private ImageView profileImage;
    private ListView navList;
    private DrawerLayout drawerLayout;
    private String[] navItems;
    private RelativeLayout leftDrawer;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private UserProfile appSession;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private CardAdapter tourAdapter;
    /**
     * Holds this activity once onCreate runs, and serves as the Context for asset loading and for
     * intents built inside anonymous callbacks; it is null before onCreate.
     */
    private BottomMenuActivity activity;

    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, TourenActivity.class);
        return intent;
    }

    /**
     * Scales each axis on its own, so the aspect ratio can change: a 64x64 bitmap asked for 90x60
     * gets factors 90/64 = 1.40625 and 60/64 = 0.9375, and createBitmap is called with filtering
     * enabled.
     */
    private Drawable loadScaledDrawable(int resourceId, int newWidth, int newHeight) {

        Bitmap bmpOriginal = BitmapFactory.decodeResource(getResources(), resourceId);

        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(((float) newWidth / width), ((float) newHeight / height));

        Bitmap bmpScaled = Bitmap.createBitmap(bmpOriginal, 0, 0,
                width, height, matrix,
                true);

        return new BitmapDrawable(bmpScaled);
    }

    /**
     * Attaches the "string_params" extra only when it is non-null and non-empty, so settings and
     * launch, which pass null, receive no extra at all.
     */
    private void startActivityWithExtra(Class id, String extra) {

        Intent intent = new Intent(this, id);
        if ((extra != null) && !extra.isEmpty()) {
            intent.putExtra("string_params", extra);
        }
        startActivity(intent);
    }

    /**
     * All three of loader, bitmap and URL must be non-null; otherwise an advertisement tour is
     * handled like any other tour in buildCards.
     */
    private boolean isStoryValid(ImageLoader imageLoader) {
        if (imageLoader == null) {
            return false;
        }
        if (imageLoader.getBitmap() == null) {
            return false;
        }
        if (imageLoader.getUrl() == null) {
            return false;
        }
        return true;
    }

    private boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Walks books and their tours in catalog order, giving each tour at most one card. An
     * advertisement tour with a valid story becomes a card that forwards to the story URL and
     * shows its bitmap. Every other tour is kept only if its product id equals
     * "info.canua.freebe", and this includes an advertisement tour whose story is invalid.
     */
    private List<MenuItem2> buildCards(ImageLoader imageLoader) {

        List<MenuItem2> cards = new ArrayList<>();
        BookCatalog catalog = getTourCatalog();

        // Collect all tours of all books into one new list
        for (BookCatalog.Book book : catalog.getBooks()) {
            for (BookCatalog.Book.Tour tour : book.getTours()) {

                MenuItem2.Builder builder = new MenuItem2.Builder(this);

                if (tour.getType().equals("advertisement") && isStoryValid(imageLoader)) {
                    builder.setForward(imageLoader.getUrl());
                    builder.setImageBitmap(imageLoader.getBitmap());
                } else {
                    // Only free tours get a card
                    if (!tour.getProductId().equals("info.canua.freebe")) {
                        continue;
                    }
                    // Each text falls back to a string resource when its source is null or empty:
                    // the tag comes from the book subtitle, the title from the tour user, and the
                    // subtitle from the tour title.
                    builder.setTag(isNullOrEmpty(book.getSubtitle()) ?
                            highlightMenu(R.string.cardViewInBoxSubtitleDefault) : book.getSubtitle());
                    builder.setTitle(isNullOrEmpty(tour.getUser()) ? highlightMenu(R.string.cardViewTitleDefault) : tour.getUser());
                    builder.setSubtitle(isNullOrEmpty(tour.getTitle()) ? highlightMenu(R.string.cardViewInBoxTitleDefault) : tour.getTitle());

                    // With no tour folder the sample drawable is used. Otherwise book folder "b1"
                    // and tour folder "t2" give the asset tours/b1/t2/cover.jpg. If that load
                    // returns null or throws, no image is set on the builder.
                    if (isNullOrEmpty(tour.getFolder())) {
                        builder.setImage(getResources().getDrawable(R.drawable.cardview_sample_image));
                    } else { // Use tours/(book folder)/(tour folder)/cover.jpg
                        try {
                            String goodiePictureName = "tours/" + book.getFolder() + "/" + tour.getFolder() + "/cover.jpg";
                            Drawable drawableGoodiePicture = AssetDrawables.loadAssetDrawable(activity, goodiePictureName);
                            if (drawableGoodiePicture != null) {
                                builder.setImage(drawableGoodiePicture);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    String webPage = "file:///android_asset/tours/" + book.getFolder() + "/" + tour.getFolder() + "/index/index.html";
                    if (URLUtil.isValidUrl(webPage)) {
                        builder.setActivity(HtmlViewActivity.class, webPage);
                    } else {
                        builder.setActivity(HtmlViewActivity.class, highlightMenu(R.string.kartenlegende_html_path));
                    }

                    // Look up the avatar listed in the JSON, fall back to the default logo
                    Drawable dkvDrawable = getResources().getDrawable(R.drawable.dkv_logo);
                    try {
                        String avatarName = tour.getAvatar();
                        if (avatarName != null) {
                            String assetAvatarName = String.format("tours/%s", avatarName);
                            Drawable drawableGoodiePicture = AssetDrawables.loadAssetDrawable(activity, assetAvatarName);
                            if (drawableGoodiePicture != null) {
                                dkvDrawable = drawableGoodiePicture;
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("TourenActivity", "Avatar listed in JSON but not available: " + ex.toString());
                    }
                    builder.setIcon(dkvDrawable);
                }

                // Reached by both the advertisement branch and the kept free tours; tours skipped
                // by continue never get here.
                cards.add(builder.build());
            }
        }

        return cards;
    }

    private void clearHighlights() {
    }

    /**
     * Returns the string resource unchanged; used for the HTML asset paths and the default card
     * texts.
     */
    private String highlightMenu(int id) {

        String html = getResources().getString(id);
        return html;
    }

    // Opens the html page, settings or launch screen selected in the navigation drawer
    private void onNavItemSelected(int layoutPosition) {

        // Positions follow the order of R.array.nav_items; any position other than 0 to 4 does
        // nothing.
        switch (layoutPosition) {
            case 0:
                // Open Kartenlegende
                startActivityWithExtra(HtmlViewActivity.class, highlightMenu(R.string.kartenlegende_html_path));
                break;

            case 1:
                // Open Help
                startActivityWithExtra(HtmlViewActivity.class, highlightMenu(R.string.hilfe_html_path));
                break;
            case 2:
                //settings
                startActivityWithExtra(SettingsActivity.class, null);
                break;
            case 3:
                // Open partner list
                startActivityWithExtra(HtmlViewActivity.class, highlightMenu(R.string.partnerliste_path));
                break;
            case 4:
                //log out
                appSession.logout();
                startActivityWithExtra(LaunchActivity.class, null);
                break;
        }
    }

    /**
     * Creates a new TourBookLoader and reloads the catalog on each call.
     */
    private BookCatalog getTourCatalog() {

        return new TourBookLoader(this).loadBook();
    }

    private String[] loadNavItems() {

        String[] navItems = getResources().getStringArray(R.array.nav_items);
        return navItems;
    }

    private class NavItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int layoutPosition, long id) {
            onNavItemSelected(layoutPosition);
            // The drawer closes after the selected action has been dispatched.
            drawerLayout.closeDrawer(leftDrawer);
        }
    }

    /*******************************************************************************************************************************/
    /********** T R A C K I N G      T O O L S
    /*******************************************************************************************************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // 123 is the request code used in onCreate to start RecoverTrackAfterCrashActivity. Its
        // result code selects the action: 0 resets the stored track, 1 reloads it, 2 does nothing,
        // and anything else is only logged.
        if (requestCode == 123) {

            int mode = resultCode;

            switch (mode) {
                case 0:
                    PersistentCache.getInstance().resetUserTrack();
                    break;
                case 1:
                    // Recover GPX and start result activity.
                    PersistentCache.getInstance().loadUserTrack(new PersistentCache.TrackCallback() {

                        @Override
                        public void onProgress(int position, int totalLength) {
                        }

                        @Override
                        public void onComplete(String gpxTempFile, TrackStatistics statistics) {

                            if (gpxTempFile != null) {

                                Intent intent = new Intent(activity, TrackResultActivity.class);
                                Bundle extras = new Bundle();
                                // Deleting is disallowed and saving is allowed. The extras are
                                // nested in a Bundle under the key "bundle", so the receiver has
                                // to read that bundle rather than the top-level extras.
                                extras.putBoolean("AllowTrackDelete", false);
                                extras.putBoolean("AllowTrackSave", true);
                                extras.putString("Caller", "TourenActivity");
                                extras.putString("GPXTempFile", gpxTempFile);
                                intent.putExtra("bundle", extras);
                                startActivityForResult(intent, 8765);
                            } else {
                                Toast.makeText(TourenActivity.this, "Es wurden keine Trackingpositionen aufgezeichnet.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                case 2:
                    break;
                default:
                    Log.e("TourenActivity", "Unexcected result from RecoverTrackAfterCrashActivity:");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarding the new configuration keeps the drawer toggle's icon state in step with the
        // screen.
        drawerToggle.onConfigurationChanged(newConfig);// notify drawer about the new changes
    }

    /*******************************************************************************************************************************/
    /********** P R I M A R Y    E V E N T    H A N D L I N G
    /*******************************************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Assigned before any callback that uses it is registered.
        activity = this;

        setContentView(R.layout.activity_touren);
        appSession = UserProfile.sharedInstance();

        // hook side menu, and populate it.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
        profileImage = (ImageView) findViewById(R.id.profile_image);
        navList = (ListView) findViewById(R.id.lv_activity_main_nav_list);
        toolbar = (Toolbar) findViewById(R.id.tourenToolbar);

        Button myButton = (Button) findViewById(R.id.mapButton);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Navigates only when the storage-permission check returns true.
                if (MapViewFragment.checkStoragePermission(TourenActivity.this)) {
                    navigateTo(102);
                }
            }
        });

        // Our RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.touren_recycler_view);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Zoom and type are both passed as 0, and the saved map center is the location sent with
        // the "story" request.
        int zoom = 0;
        int type = 0;
        org.osmdroid.util.GeoPoint point = SharedPrefs.getInstance().getMapCenter();
        ApiClient.getInstance().fetchAdvertisement("story", point, zoom, type, new ApiClient.AdvertisementCallback() {
            @Override
            public void onAdvertisement(ImageLink imageLink) {
                // Preload story image
                ImageLoader.load(imageLink, new ImageLoader.Callback() {
                    @Override
                    public void onLoaded(ImageLoader imageLoader) {

                        List<MenuItem2> cards = buildCards(imageLoader);
                        // Now attach data sources to an adapter
                        tourAdapter = new CardAdapter(getBaseContext(), cards);

                        // Only setAdapter is posted to the UI thread; building the cards and the
                        // adapter runs on whatever thread delivers onLoaded.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.setAdapter(tourAdapter);
                            }
                        });
                    }
                });
            }
        });

        clearHighlights();

        // set up navigation drawer
        navItems = loadNavItems();
        navList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, navItems));
        navList.setOnItemClickListener(new NavItemClickListener());

        // set up nav drawer toggle
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Scale the menu icon relative to the screen height
        toolbar.setNavigationIcon(loadScaledDrawable(R.drawable.menu, metrics.heightPixels * 90 / 1280, metrics.heightPixels * 60 / 1280));
        setSupportActionBar(toolbar);
        // The open and close overrides only call super, so the toggle keeps its default behavior.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.menu, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        drawerToggle.syncState();
        drawerLayout.setDrawerListener(drawerToggle);

        // The cache is created here if no instance exists yet. A failure is printed, and because
        // getInstance is checked again below, the crash-recovery check is then skipped.
        if (PersistentCache.getInstance() == null) {
            try {
                PersistentCache.create(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Offer to recover a track left over from a crash
        if (PersistentCache.getInstance() != null && PersistentCache.getInstance().refreshTrackExists() == true) {
            Intent recoverTrackActivity = new Intent(this, RecoverTrackAfterCrashActivity.class);
            startActivityForResult(recoverTrackActivity, 123);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle again after the saved instance state has been restored, so the icon
        // matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle gets the first chance to consume the toolbar navigation click before
        // the superclass handles it.
        if (drawerToggle.onOptionsItemSelected(item) == true) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set up the bottom menu

        setupBottomMenu(101);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
