/*
 * Shows the intro screen, with a sliding pager and register and login buttons, or skips to
 * TourenActivity when the shared UserProfile already holds an access token. onCreate builds the
 * layout and button listeners once and sets created. Each onResume makes a new LaunchPagerAdapter
 * and starts a Timer that advances the pager every six seconds. Each onPause cancels that Timer
 * and drops the pager and adapter, so the two calls work as a pair. Each pager page is an
 * IntroFragment that fills its own views from its section number whenever it resumes.
 */
package com.welnovel.canua.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.welnovel.canua.R;
import com.welnovel.canua.adapter.LaunchPagerAdapter;
import com.welnovel.canua.app.TCCApplication;
import com.welnovel.canua.model.UserProfile;

import java.util.Timer;
import java.util.TimerTask;

public class LaunchActivity extends AppCompatActivity {

    private LaunchPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Set once onCreate has inflated the layout; onPause and onResume touch the pager only when it
     * is true.
     */
    private boolean created = false;
    private Timer swipeTimer;
    /**
     * Static, so the next page index is kept across pauses and across activity instances; it only
     * grows, and the modulo in startAutoSwipe turns it into a valid page index.
     */
    private static int swipeCount = 0;

    /**
     * Builds a click listener for both buttons; the clicked view's id picks the title and server
     * address put into the intent, and an id matching neither button starts nextActivity with no
     * extras.
     */
    private View.OnClickListener createNavListener(final Class<?> nextActivity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When offline, no activity is started and only a toast is shown.
                if (TCCApplication.getInstance().isOnline()) {
                    Intent intent = new Intent(LaunchActivity.this, nextActivity);
                    switch (view.getId()) {
                        case R.id.registerButton:
                            intent.putExtra("barTitle", "Registrieren");
                            intent.putExtra("uri", TCCApplication.serverUrl("https://user.paddle-service.example/register"));
                            break;

                        case R.id.anmeldenButton:
                            intent.putExtra("barTitle", "Anmelden");
                            intent.putExtra("uri", TCCApplication.serverUrl("https://user.paddle-service.example/login/email"));
                            break;
                    }
                    startActivity(intent);
                } else {
                    // Stays empty for any other view id, so the toast then shows only the offline
                    // text.
                    String msg = "";
                    switch (view.getId()) {
                        case R.id.registerButton:
                            msg = getString(R.string.OFFLINE_CANNOT_REGISTER);
                            break;

                        case R.id.anmeldenButton:
                            msg = getString(R.string.OFFLINE_CANNOT_LOGIN);
                            break;
                    }
                    Toast t = Toast.makeText(LaunchActivity.this, getString(R.string.YOU_ARE_OFFLINE) + msg, Toast.LENGTH_SHORT);
                    t.show();
                }
            }
        };
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserProfile currentUser = UserProfile.sharedInstance();

        // A user who already holds a token skips the intro; openTours starts TourenActivity and
        // finishes this activity, though the rest of onCreate still runs after it.
        if (currentUser.hasAccessToken()) {

            // Get versionName
            PackageManager pm = getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);

                // Version 1.5.6 users with EFB access get the default key as EfbId.
                String theVersion = packageInfo.versionName;
                if (theVersion.contains("1.5.6")) {
                    SharedPreferences prefs = getSharedPreferences("com.welnovel.canua", 0);
                    boolean hasAccess = prefs.getBoolean("has_efb_access", false);

                    // Only fills a missing EfbId, so an existing one is never overwritten.
                    if (hasAccess && currentUser.getEfbId() == null) {
                        currentUser.setEfbId(currentUser.getDefaultKey());
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A failed lookup is only logged; openTours still runs below.
                e.printStackTrace();
            }
            openTours();
        }

        setContentView(R.layout.activity_launch);
        created = true;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both buttons open LoginActivity; only the extras set in the listener differ.
        Button button = (Button) findViewById(R.id.registerButton);
        button.setOnClickListener(createNavListener(LoginActivity.class));

        button = (Button) findViewById(R.id.anmeldenButton);
        button.setOnClickListener(createNavListener(LoginActivity.class));
    }

    /**
     * Opens the tour list without finishing this activity, so going back returns to the intro.
     */
    public void anmeldenLaterClicked(View view) {
        Intent myIntent = new Intent(this, TourenActivity.class);
        startActivity(myIntent);
    }

    /**
     * Finishing here removes the intro from the back stack, so going back from the tours does not
     * return to it.
     */
    private void openTours() {
        Intent myIntent = new Intent(this, TourenActivity.class);
        startActivity(myIntent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling the Timer stops new swipes, and nulling viewPager makes any swipe already
        // posted to the Handler skip its work; onResume rebuilds both.
        if (created) {
            swipeTimer.cancel();
            viewPager.setAdapter(null);
            pagerAdapter = null;
            viewPager = null;
        }
    }

    /**
     * A fragment showing one section of the intro.
     */
    public static class IntroFragment extends Fragment {

        /**
         * The views of this page's own layout, where showSection writes.
         */
        private TextView titleView;
        private TextView labelView;
        private ImageView imageView;

        private void showSection(int title, int desc, int resource) {
            if (titleView != null) {
                titleView.setText(title);
            }
            if (labelView != null) {
                labelView.setText(desc);
            }
            // Glide loads the drawable by its resource id into imageView, which onCreateView
            // looked up from this page's layout.
            Glide.with(this.getContext()).load(Integer.valueOf(resource)).into(imageView);
        }

        private void selectSection(int position) {
            int title;
            int desc;
            int img;

            // Maps sections 1 to 5 to their text and image. The image numbers do not follow the
            // section order: section 2 shows introscreen4 and section 4 shows introscreen2. Any
            // other number returns before showSection and leaves the views as inflated.
            switch (position) {
                case 1:
                    title = R.string.IntroTitle1;
                    desc = R.string.IntroDescription1;
                    img = R.drawable.introscreen1;
                    break;

                case 2:
                    title = R.string.IntroTitle2;
                    desc = R.string.IntroDescription2;
                    img = R.drawable.introscreen4;
                    break;

                case 3:
                    title = R.string.IntroTitle3;
                    desc = R.string.IntroDescription3;
                    img = R.drawable.introscreen3;
                    break;

                case 4:
                    title = R.string.IntroTitle4;
                    desc = R.string.IntroDescription4;
                    img = R.drawable.introscreen2;
                    break;

                case 5:
                    title = R.string.IntroTitle5;
                    desc = R.string.IntroDescription5;
                    img = R.drawable.introscreen5;
                    break;

                default:
                    return;
            }

            showSection(title, desc, img);
        }

        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Read from the arguments in onCreate, falling back to 1 when no arguments were set.
         */
        private int sectionNumber;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static IntroFragment newInstance(int sectionNumber) {
            // The number goes into the argument bundle rather than only a field, so the framework
            // can hand it back to a fragment it recreates through the empty constructor below.
            IntroFragment fragment = new IntroFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework needs this public no-argument constructor to recreate the fragment.
         */
        public IntroFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflated with attachToRoot false because the fragment machinery adds the returned
            // view to the container itself.
            View rootView = inflater.inflate(R.layout.fragment_intro, container, false);

            titleView = (TextView) rootView.findViewById(R.id.selection_title);
            labelView = (TextView) rootView.findViewById(R.id.section_label);
            imageView = (ImageView) rootView.findViewById(R.id.imageView2);

            return rootView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            sectionNumber = (this.getArguments() != null) ? this.getArguments().getInt(ARG_SECTION_NUMBER) : 1;
        }

        @Override
        public void onStop() {
            super.onStop();
            // Leaving the page drops Glide's memory cache so the intro images are not kept in
            // memory; onPause does the same.
            Glide.get(this.getContext()).setMemoryCategory(MemoryCategory.NORMAL);
            Glide.get(this.getContext()).clearMemory();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Resets Glide's memory category before this section's image is loaded by
            // selectSection below.
            Glide.get(this.getContext()).setMemoryCategory(MemoryCategory.NORMAL);
            // Content is set here rather than when the layout is inflated, so this page's views
            // receive its section each time onResume() runs.
            selectSection(sectionNumber);
        }

        @Override
        public void onPause() {
            super.onPause();
            Glide.get(this.getContext()).setMemoryCategory(MemoryCategory.NORMAL);
            Glide.get(this.getContext()).clearMemory();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (created) {
            // A fresh adapter on each resume, because onPause set both the adapter and the pager
            // to null.
            pagerAdapter = new LaunchPagerAdapter(getSupportFragmentManager());

            viewPager = (ViewPager) findViewById(R.id.container);
            viewPager.setAdapter(pagerAdapter);
            startAutoSwipe();
        } else {
            finish();
        }
    }

    /**
     * Called from onResume on the main thread, so the Handler created here is bound to the main
     * looper and the Runnable it receives runs there, where the pager may be touched.
     */
    private void startAutoSwipe() {
        final Handler handler = new Handler();
        final Runnable autoSwipeRunnable = new Runnable() {
            public void run() {
                Log.i("LaunchActivity", "autoSwipeRunnable called");
                if (LaunchActivity.this.viewPager != null) {
                    // With an adapter count of 5 and swipeCount 7, this scrolls smoothly to page
                    // 2; the count is read from the adapter each time the Runnable runs.
                    LaunchActivity.this.viewPager.setCurrentItem(swipeCount % LaunchActivity.this.pagerAdapter.getCount(), true);
                    swipeCount++;
                }
            }
        };
        swipeTimer = new Timer();
        // The Timer thread fires at once and then every 6000 ms; it only posts the Runnable and
        // never touches views itself.
        swipeTimer.schedule(new TimerTask(){
            public void run() {
                Log.i("LaunchActivity", "swipeTimer fired");
                handler.post(autoSwipeRunnable);
            }
        }, 0,6000);

    }

}
