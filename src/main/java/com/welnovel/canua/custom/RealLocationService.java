/*
 * Records a location track in a foreground service driven by start, pause, resume and stop intents
 * sent through the static helpers. onStartCommand checks each command against the current tracking
 * state and forwards accepted ones as Messages to a ServiceHandler on its own HandlerThread, so
 * commands and location fixes are processed one at a time in arrival order. Fixes come from the
 * Play services fused provider or, when Play services are unavailable, from the framework GPS and
 * optional network providers. Both paths post fixes to the same handler, which filters them and
 * then updates PersistentCache, the in-memory ZoomSegments track, the bound TrackingListener and
 * the ongoing notification. Tracking state, elapsed time, distance, last fix and track are static,
 * so activities read them through static getters without binding.
 */
package com.welnovel.canua.custom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.welnovel.canua.R;
import com.welnovel.canua.activity.TrackingStartActivity;
import com.welnovel.canua.cache.PersistentCache;
import com.welnovel.canua.model.SharedPrefs;
import com.welnovel.canua.helpers.TrackFormatter;

import org.osmdroid.util.GeoPoint;

public class RealLocationService extends Service
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    private final IBinder binder = new LocalBinder();

    /**
     * Transitions used below: IDLE to RUNNING on StartTracking, RUNNING to PAUSED and back on
     * PauseTracking and ResumeTracking, and PAUSED to IDLE on StopTracking; a command in any other
     * state is only logged.
     */
    private enum TrackingState { TRACKING_IDLE, TRACKING_RUNNING, TRACKING_PAUSED };
    /**
     * Static, so isPaused and the other static getters can read it without a bound service
     * instance.
     */
    private static TrackingState trackingState = TrackingState.TRACKING_IDLE;

    /**
     * Elapsed time of finished segments is summed into elapsedSeconds. Example: start at 100 s,
     * pause at 160 s stores 60; resume at 200 s, then at 230 s getElapsedSeconds reports 30 + 60 =
     * 90.
     */
    private static Long     segmentStartTime = System.currentTimeMillis() / 1000;   // resumed or start tracking time
    private static Long     elapsedSeconds = Long.valueOf(0);
    /**
     * Metres summed between accepted fixes while running; reset to zero on every start.
     */
    private static float    segmentDistance = 0.0f;
    private static float    pausedDistance = 0.0f;

    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Track handed to a bound listener; dropped on pause, on memory pressure without a listener,
     * and when the listener is removed, then rebuilt through PersistentCache when needed again.
     */
    private static ZoomSegments currentTrack = null;
    /**
     * Last accepted fix, used as the reference by both filters, for distance and for getSpeed; it
     * is updated even while paused.
     */
    private static Location     lastLocation = null;

    private LocationManager locationManager = null;

    private TrackingListener trackListener = null;
    private Looper looper;
    private ServiceHandler handler;
    /**
     * Segment number stored with each point: set to 1 on start and increased on each resume, so
     * every pause begins a new segment.
     */
    private int segmentIndex = -1;
    private Service serviceContext = this;
    private boolean playServicesAvailable = false;

    /**
     * Index 0 serves the GPS provider and index 1 the network provider; bgStartTracking,
     * bgStopTracking and onDestroy rely on this order.
     */
    private ProviderListener[] providerListeners = {
            new ProviderListener(LocationManager.GPS_PROVIDER),
            new ProviderListener(LocationManager.NETWORK_PROVIDER) };

    /**
     * Shared by putServiceToForeground, updateNotification and dismissNotification, which all work
     * on notification id 789.
     */
    private static Intent activityIntent;
    private static PendingIntent pendingContentIntent;
    private static androidx.core.app.NotificationCompat.Builder notificationBuilder;
    private static android.app.NotificationChannel notificationChannel;

    // commands handled by the background handler (Message.arg1)
    private static final int MSG_LOCATION_UPDATE = 1;
    private static final int MSG_START_TRACKING = 2;
    private static final int MSG_STOP_TRACKING = 3;
    private static final int MSG_PAUSE_TRACKING = 4;
    private static final int MSG_RESUME_TRACKING = 5;

    public interface TrackingListener {
        void onLocationUpdated( GeoPoint position, ZoomSegments track );
    }

    /**
     * Re-posts the notification under id 789, the id passed to startForeground, so it replaces the
     * ongoing one. A null title keeps the previous title; null details become a duration and
     * length line while running and empty text in other states. Needs notificationBuilder from
     * putServiceToForeground, so it can only run after a start.
     */
    private void updateNotification(String title, String details)
    {
        Log.wtf("canua:LocationService", "canua updateNotification: "+title);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if ( title != null )
            notificationBuilder.setContentTitle(title);

        if ( details == null )
            switch( trackingState ) {
                case TRACKING_RUNNING:
                details = String.format("Dauer: %s L\u00e4nge: %s", TrackFormatter.formatDuration( RealLocationService.getElapsedSeconds() ),
                        TrackFormatter.formatDistance(RealLocationService.getDistance() ) );
                break;
                default:
                    break;
            }

        notificationBuilder.setContentText(details);
        mNotificationManager.notify(789, notificationBuilder.build());
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Decides whether a new fix should replace the reference fix, first by age and then by
     * accuracy. A null reference always lets the new fix win.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null && currentBestLocation == null)
            return false;

        if (currentBestLocation == null)
            return true;

        // Times compared here are arrival times, because handleMessage overwrites each fix's time
        // before filtering. More than two minutes newer always wins; more than two minutes older
        // always loses.
        int TWO_MINUTES = 1000 * 60 * 2;
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer)
            return true;
        else if (isSignificantlyOlder)
            return false;

        // The float difference is truncated toward zero, so differences under 1 m count as equal.
        // Example: 30 s newer with accuracy 10 m against 8 m gives delta 2, less accurate but not
        // by more than 200, so it wins only if both fixes come from the same provider.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // stringsEqual counts two null providers as equal.
        boolean isFromSameProvider = stringsEqual(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate)
            return true;
        else if (isNewer && !isLessAccurate)
            return true;
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
            return true;

        return false;
    }

    private static final String TAG = "canua:LocationService";
    private static final String HANDLER_TAG = "canua:ServiceHandler";

    /**
     * Tests whether the movement stays inside the error circle of the new location
     * @param loc
     * @param otherLoc
     * @return true if movement from last probe is not relevant
     */
    private boolean isMovementTooSmall(Location loc, Location otherLoc)
    {
        double meters;

        if ( loc == null || otherLoc == null)
            return false;

        meters = loc.distanceTo(otherLoc);
        // The threshold is half the new fix's accuracy radius, or 1 m when it reports none.
        // Example: accuracy 20 m and a move of 8 m gives 8 < 10, so the fix is dropped; a move of
        // 12 m is kept.
        if ( loc.hasAccuracy() ) {
            if (!(meters < loc.getAccuracy() / 2.0))
                return false;
        } else {
            if (!(meters < 1.0 ))
                return false;
        }
        Log.i(TAG, "movementIsTooSmall()");
        return true;
    }

    private boolean stringsEqual(String a, String b) {
        if (a == null)
            return b == null;

        return a.equals(b);
    }

    /**
     * Returns -1 when there is no fix, the fix carries no speed, or it arrived 15 s or more ago;
     * otherwise the fix's speed in metres per second.
     */
    public static double getSpeed() {
        if ( lastLocation == null || !lastLocation.hasSpeed() )
            return -1;
        // speed counts only if the last fix is recent
        long lastFixSeconds = lastLocation.getTime() / 1000;
        if ( (System.currentTimeMillis()/1000) - lastFixSeconds >= 15 )
            return -1;
        return lastLocation.getSpeed();
    }

    /**
     * Like the other three static helpers, this only sends an intent whose action names the
     * command; onStartCommand decides whether the current state accepts it.
     */
    public static void startTracking(Context ctx ) {
        Intent intent = new Intent(ctx, RealLocationService.class );
        intent.setAction( "StartTracking" );
        ctx.startService(intent);
    }

    public static void pauseTracking(Context ctx ) {
        Intent intent = new Intent(ctx, RealLocationService.class );
        intent.setAction( "PauseTracking" );
        ctx.startService(intent);
    }

    public static void resumeTracking( Context ctx ) {
        Intent intent = new Intent( ctx, RealLocationService.class);
        intent.setAction( "ResumeTracking" );
        ctx.startService(intent);
    }

    public static void stopTracking(Context ctx )
    {
        Intent intent = new Intent( ctx, RealLocationService.class);
        intent.setAction( "StopTracking" );
        ctx.startService(intent);
    }

    public static boolean isPaused() {
        return trackingState == TrackingState.TRACKING_PAUSED;
    }

    public static double getDistance() {
        return pausedDistance + segmentDistance;
    }

    /**
     * Creates the track on demand and passes it to PersistentCache.loadZoomSegments, so callers
     * get a track even after it has been dropped.
     */
    public static ZoomSegments getCurrentTrack() {
        if ( currentTrack == null ) {
            currentTrack = new ZoomSegments();
            PersistentCache.getInstance().loadZoomSegments(currentTrack);
        }
        return currentTrack;
    }

    /**
     * Synchronized on the service, the lock the handler thread takes before using currentTrack and
     * the listener, so the track cannot be freed while a fix is being added. Passing null unbinds
     * and frees the track.
     */
    public synchronized void setTrackListener( TrackingListener l ) {
        trackListener = l;
        if ( l == null ) {
            if (currentTrack != null) {
                // no listener bound, do not hold track in memory
                currentTrack.clear();
                currentTrack = null;
            }
            Log.i(TAG, "bindActivity(null)");
        } else
            Log.i(TAG, "bindActivity("+l.toString()+")");
    }

    @Override
    public void onConnected(Bundle bundle) {
        // nothing to do
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Returned from onBind so a bound component in the same process can call setTrackListener on
     * the service object directly.
     */
    public class LocalBinder extends Binder {
        public RealLocationService getService() {
            return RealLocationService.this;
        }
    }

    private boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Return how much time elapsed in the current running segment
     * @return elapsed seconds.
     */
    private static long getRunningElapsed() {
        // Only a running segment contributes; while paused or idle the current segment counts as
        // zero seconds.
        return ( trackingState == TrackingState.TRACKING_RUNNING ) ?
                (System.currentTimeMillis()/1000 - RealLocationService.segmentStartTime) : 0;
    }

    /**
     * Total tracked seconds: the finished segments in elapsedSeconds plus the segment running now.
     */
    public static long getElapsedSeconds() {
        return RealLocationService.getRunningElapsed() + RealLocationService.elapsedSeconds;
    }

    private static void markSegmentStart() {
        segmentStartTime = System.currentTimeMillis()/1000;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static final String CHANNEL_ID = "CANUA_NOTIF_CHANNEL_ID";

    /**
     * Creates a notification channel for showing notifications. This has no effect on pre-Oreo
     * devices.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            notificationChannel = new NotificationChannel(CHANNEL_ID,
                    "Canua notification channel", importance);

            notificationChannel.setDescription("Canua notification");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.wtf(TAG, "canua onCreate()");
        createNotificationChannel();

        initializeLocationManager();

        // Create and start new thread for service
        HandlerThread thread = new HandlerThread("CanuaBGService",
                Process.THREAD_PRIORITY_FOREGROUND);
        // onCreate runs before any onStartCommand, so the handler exists by the time commands are
        // posted to it.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    private void initializeLocationManager() {
        Log.i(TAG, "initializeLocationManager");
        // The framework LocationManager is fetched only if Play services are missing at creation;
        // otherwise it stays null and fixes come from the fused provider.
        if (locationManager == null && !isPlayServicesAvailable())
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private void acquireWakeLock()
    {
        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "canua:LocationService");
        if (wakeLock != null) {
            Log.wtf(TAG, "acquiring mWakeLock");
            // The partial wake lock keeps the CPU running and expires on its own after 60 s;
            // releaseWakeLock checks isHeld, so an expired lock is left untouched.
            wakeLock.acquire(60 * 1000L );
         }
    }
    private void releaseWakeLock()
    {
        if ( wakeLock != null && wakeLock.isHeld() ) {
            wakeLock.release();
            wakeLock = null;
            Log.wtf(TAG, "release mWakeLock");
        }
    }

    /**
     * Builds the shared notificationBuilder and makes the service foreground under id 789; tapping
     * the notification opens TrackingStartActivity in a fresh task. Must run before
     * updateNotification, which reuses the builder.
     */
    private void putServiceToForeground()
    {
        Log.wtf(TAG, "canua putServiceToForeground");
        activityIntent = new Intent(this, TrackingStartActivity.class);

        activityIntent.setAction( "NOTIF_ACTION_SHOW_TRACKING" );
        activityIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK );
        pendingContentIntent = PendingIntent.getActivity( this, 0, activityIntent, 0);

        notificationBuilder = new androidx.core.app.NotificationCompat.Builder( this, CHANNEL_ID)
                .setContentTitle("Canua Trackauzeichnung aktiv")
                .setContentText("")
                .setSmallIcon( R.drawable.canua_app_icon_small_w_alpha )
                .setContentIntent( pendingContentIntent )
                .setColor( Color.WHITE )
                .setOnlyAlertOnce( true )
                .setOngoing( true );

        Notification notification = notificationBuilder.build();

        startForeground(789, notification );
    }

    private void dismissNotification()
    {
        Log.wtf(TAG, "canua dismissNotification");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder.setOngoing(false );
        notificationBuilder.setContentIntent(null);
        mNotificationManager.cancel(789);
    }

    private void putServiceToBackground()
    {
        Log.wtf(TAG, "canua putServiceToBackground");

        // stopForeground with a flag needs API 24; dismissNotification then cancels id 789 on
        // every version.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            stopForeground(Service.STOP_FOREGROUND_REMOVE);

        dismissNotification();
    }

    @Override
    public void onDestroy() {
        Log.wtf(TAG, "canua onDestroy() service");
        if (locationManager != null) {
            locationManager.removeUpdates(providerListeners[0]);
            locationManager.removeUpdates(providerListeners[1]);
        }
        if (handler.locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(handler.locationCallback);
        }
        looper.quitSafely();
    }

    private void sendStartMessage() {
        Log.wtf(TAG, "startTracking - launch foreground service");
        // Foreground starts on the calling thread right away, before the handler requests any
        // location updates.
        putServiceToForeground();

        Message msg = handler.obtainMessage();
        msg.arg1 = MSG_START_TRACKING;

        // hand the command over to the background thread
        handler.sendMessage(msg);
    }

    private void sendStopMessage() {
        Log.i(TAG, "stopTracking - stop foreground service");
        Message msg = handler.obtainMessage();
        msg.arg1 = MSG_STOP_TRACKING;
        handler.sendMessage(msg);
    }

    private void sendPauseMessage() {
        Log.i(TAG, "pauseTracking");
        Message msg = handler.obtainMessage();
        msg.arg1 = MSG_PAUSE_TRACKING;
        handler.sendMessage(msg);
    }

    private void sendResumeMessage() {
        Log.i(TAG, "resumeTracking");
        Message msg = handler.obtainMessage();
        msg.arg1 = MSG_RESUME_TRACKING;
        handler.sendMessage(msg);
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        String cmdStr = null;
        Log.wtf( TAG, "onStartCommand");

        if (intent == null) {
            Log.wtf(TAG, "onStartCommand - intent=null");
            return START_STICKY;
        }

        // Do not process any commands if service was not explicitely requested
        cmdStr = intent.getAction();
        if ( cmdStr == null ) {
            Log.wtf( TAG, "CMD is NULL on service start command");
            return START_STICKY;
        }

        if ( cmdStr.equalsIgnoreCase("StartTracking")) {
            if ( trackingState == TrackingState.TRACKING_IDLE ) {
                sendStartMessage();
                // The state flips to RUNNING at once, so a second StartTracking arriving before
                // the handler runs is rejected.
                trackingState = TrackingState.TRACKING_RUNNING;
                return START_STICKY;
            }
            else
                cmdStr = "CMD_START_TRACKING in wrong state:" + trackingState.toString();
        } else if ( cmdStr.equalsIgnoreCase("PauseTracking")) {
            if (trackingState == TrackingState.TRACKING_RUNNING) {
                sendPauseMessage();
                return START_STICKY;
            } else
                cmdStr = "CMD_PAUSE_TRACKING in wrong state:" + trackingState.toString();
        } else if (cmdStr.equalsIgnoreCase("ResumeTracking")){
            if ( trackingState == TrackingState.TRACKING_PAUSED ) {
                sendResumeMessage();
                return START_STICKY;
            }
            cmdStr = "CMD_PAUSE_TRACKING in wrong state:"+trackingState.toString();
        } else if (cmdStr.equalsIgnoreCase("StopTracking")){
            if ( trackingState == TrackingState.TRACKING_PAUSED ) {
                sendStopMessage();
                // Set to IDLE here before bgStopTracking runs, so its elapsed-time update sees no
                // running segment.
                trackingState = TrackingState.TRACKING_IDLE;
                return START_STICKY;
            }
            cmdStr = "CMD_STOP_TRACKING in wrong state:"+trackingState.toString();
        } else
            cmdStr = "unknown CMD " + cmdStr;

        Log.wtf( TAG, cmdStr);
        return START_STICKY;
    }

    /**
     * Forwards framework fixes to the handler thread rather than handling them where they arrive;
     * the provider name is only logged.
     */
    private class ProviderListener implements LocationListener
    {
        public ProviderListener(String pn) {
            Log.i(TAG, "LocationListener " + pn);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Send received message to service thread
            Message msg = handler.obtainMessage();
            msg.arg1 = MSG_LOCATION_UPDATE;
            Bundle b = new Bundle();
            b.putParcelable("location", location);
            msg.setData(b);
            handler.sendMessage(msg);
        }
        @Override
        public void onProviderDisabled(String provider) {
            Log.wtf(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.wtf(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status values 0 to 2 index the names directly, negatives map to the first entry and
            // anything above 2 to "unknown"; for example status 7 logs "unknown(7)".
            String[] s = { "out of service", "temporary unavailable", "available", "unknown" };
            int index = status;
            if ( index < 0 ) index = 0;
            if ( index > 2 ) index = 3;
            Log.wtf(TAG, String.format("onStatusChanged: %s status: %s(%d)", provider, s[index], status));
        }
    }

    /**
     * Single handler for all background tasks
     * Used to serialize location updates/track recording/stop track tasks
     */
    private final class ServiceHandler extends Handler {
        /**
         * Both are set only when the fused provider is used; bgStopTracking takes a non-null
         * locationRequest as the sign that fused updates must be removed.
         */
        private LocationRequest locationRequest;
        private LocationCallback locationCallback;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Returns null for a fix to drop: a null fix, one not better than lastLocation, or one
         * inside the accuracy-based movement threshold. The first fix after start passes both
         * filters because lastLocation is then null.
         */
        private Location filterLocation(Location location) {
            if ( location == null )
                return null;
            if (!isBetterLocation(location, RealLocationService.lastLocation))
                return null;
            if (isMovementTooSmall(location, RealLocationService.lastLocation))
                return null;
            return location;
        }

        /**
         * Points are stored and distance added only while running, but lastLocation, the listener
         * and the notification are updated in every state, so a bound view keeps following the
         * position while paused.
         */
        private void handleLocation(Location location)
        {
            Log.i(HANDLER_TAG, "gotLocation() "+location);

            location = filterLocation(location);
            if ( location != null ) {
                // record only while tracking is running
                if (trackingState == TrackingState.TRACKING_RUNNING)
                    PersistentCache.getInstance().addTrackPoint(segmentIndex, location);

                GeoPoint gp =
                        new GeoPoint(location.getLatitude(), location.getLongitude());

                // Locked against setTrackListener and onTrimMemory, which free the track on the
                // main thread.
                synchronized (RealLocationService.this) {
                    if (trackListener != null) {
                        // The track is rebuilt only while running; after a pause cleared it, the
                        // listener receives a null track.
                        if ( currentTrack == null && trackingState == TrackingState.TRACKING_RUNNING ) {
                            currentTrack = new ZoomSegments();
                            PersistentCache.getInstance().loadZoomSegments(currentTrack);
                        }
                        if ( trackingState == TrackingState.TRACKING_RUNNING )
                            currentTrack.addPoint(gp, segmentIndex);
                        trackListener.onLocationUpdated(gp, currentTrack);
                    }
                }

                // Distance runs from the previous accepted fix; the first fix after start adds
                // nothing because lastLocation is null.
                if (lastLocation != null && trackingState == TrackingState.TRACKING_RUNNING)
                    segmentDistance += lastLocation.distanceTo(location);
                lastLocation = location;
                updateNotification(null, null);
            }
        }

        /**
         * Reverses bgStartTracking: removes updates from both sources, releases the wake lock,
         * freezes elapsed time and leaves the foreground.
         */
        private void bgStopTracking()
        {
            Log.i(HANDLER_TAG, "bgStopTracking()");
            if (RealLocationService.this.locationManager != null) {
                RealLocationService.this.locationManager.removeUpdates(providerListeners[0]);
                RealLocationService.this.locationManager.removeUpdates(providerListeners[1]);
            }

            if ( locationRequest != null ) {
                LocationServices.getFusedLocationProviderClient(serviceContext).removeLocationUpdates(locationCallback);
                locationCallback = null;
                locationRequest = null;
            }

            releaseWakeLock();

            // The running part is zero here because onStartCommand already set IDLE, so this keeps
            // the summed time of earlier segments.
            elapsedSeconds = RealLocationService.getElapsedSeconds();
            markSegmentStart();
            trackingState = TrackingState.TRACKING_IDLE;
            updateNotification("Canua Trackauzeichnung beendet", null );

            RealLocationService.this.putServiceToBackground();
        }

        private void bgResumeTracking()
        {
            Log.i(HANDLER_TAG, "bgResumeTracking()");
            if ( currentTrack == null ) {
                currentTrack = new ZoomSegments();
                PersistentCache.getInstance().loadZoomSegments(currentTrack);
            }
            // Marking the start before switching to RUNNING makes getRunningElapsed count only
            // from the resume.
            markSegmentStart();
            // Example: start gives segment 1, the first resume 2, the second resume 3.
            RealLocationService.this.segmentIndex++;
            trackingState = TrackingState.TRACKING_RUNNING;
            updateNotification("Canua Trackauzeichnung aktiv", null );
        }

        private void bgPauseTracking()
        {
            Log.i(HANDLER_TAG, "bgPauseTracking()");

            // Called while still RUNNING, so the current segment's seconds are added to the total
            // before the state becomes PAUSED.
            elapsedSeconds = RealLocationService.getElapsedSeconds();
            RealLocationService.this.markSegmentStart();
            if ( currentTrack != null ) {
                currentTrack.clear();
                currentTrack = null;
            }
            trackingState = TrackingState.TRACKING_PAUSED;
            updateNotification("Canua tracking pausiert", "" );
        }

        /**
         * Resets all counters, starts a new user track in PersistentCache and requests updates
         * from the fused provider when Play services are available. Otherwise it uses GPS and, if
         * enabled in SharedPrefs, the network provider. A missing permission or provider is logged
         * and tracking goes on without that source.
         */
        private void bgStartTracking()
        {
            Log.i(HANDLER_TAG, "bgStartTracking()");

            currentTrack = new ZoomSegments();

            acquireWakeLock();
            segmentStartTime = System.currentTimeMillis() / 1000;
            segmentDistance = 0.0f;
            pausedDistance = 0.0f;
            elapsedSeconds = Long.valueOf(0);
            RealLocationService.this.segmentIndex = 1;

            lastLocation = null;
            PersistentCache.getInstance().startUserTrack();

            playServicesAvailable = isPlayServicesAvailable();
            if ( playServicesAvailable ) {
                startFusedUpdates();
            } else {
                if ( SharedPrefs.getInstance().isEnableNetworkLocation() ) {
                    try {
                        // minTime [milliseconds] minDistance [metres]
                        RealLocationService.this.locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 2000, 4, providerListeners[1]);
                    } catch (SecurityException e) {
                        Log.i(HANDLER_TAG, "fail to request location updates, ignore " + e.toString());
                    } catch (IllegalArgumentException e) {
                        Log.d(HANDLER_TAG, "network provider does not exist, " + e.getMessage());
                    }
                }
                try {
                    RealLocationService.this.locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 2000, 4, providerListeners[0]);
                } catch (SecurityException e) {
                    Log.i(HANDLER_TAG, "fail to request location updates, ignore " + e.toString());
                } catch (IllegalArgumentException e) {
                    Log.d(HANDLER_TAG, "gps provider does not exist " + e.getMessage());
                }
            }
            trackingState = TrackingState.TRACKING_RUNNING;
        }

        protected void startFusedUpdates() {
            // Each fused result's last location is reposted as MSG_LOCATION_UPDATE, so it follows
            // the same path as framework fixes.
            locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                Message msg = handler.obtainMessage();
                msg.arg1 = MSG_LOCATION_UPDATE;
                Bundle b = new Bundle();
                b.putParcelable("location", locationResult.getLastLocation() );
                msg.setData(b);
                handler.sendMessage(msg);
             }
            };

            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Asks for a high-accuracy fix about every 4 s and accepts them as often as every 1 s.
            locationRequest.setInterval( 4000 );
            locationRequest.setFastestInterval( 1000 );

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest( locationRequest );
            LocationSettingsRequest locationSettingsRequest = builder.build();

            SettingsClient settingsClient =
                    LocationServices.getSettingsClient( serviceContext );
            settingsClient.checkLocationSettings(locationSettingsRequest);

            try {
                // Runs on the handler thread, so Looper.myLooper() is the handler's looper and
                // fused callbacks are delivered there.
                LocationServices.getFusedLocationProviderClient(serviceContext)
                        .requestLocationUpdates( locationRequest, locationCallback, Looper.myLooper());
            } catch (SecurityException e) {
                Log.i(HANDLER_TAG, "fail to request location updates, ignore " + e.toString());
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch ( msg.arg1 ) {
                case MSG_START_TRACKING:
                    bgStartTracking();
                    break;
                case MSG_STOP_TRACKING:
                    bgStopTracking();
                    break;
                case MSG_PAUSE_TRACKING:
                    bgPauseTracking();
                    break;
                case MSG_RESUME_TRACKING:
                    bgResumeTracking();
                    break;
                case MSG_LOCATION_UPDATE:
                    Location location = msg.getData().getParcelable("location");
                    // The fix's time is replaced by its arrival time before filtering, so
                    // isBetterLocation and getSpeed measure age from receipt.
                    location.setTime(System.currentTimeMillis());
                    handleLocation(location);
                    break;
                default:
                    Log.wtf(HANDLER_TAG, "Unknown message!!!");
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.wtf(TAG, String.format("onTrimMemory(%d) was called", level ));
        switch( level ) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                synchronized (this) {
                    if ( trackListener == null && currentTrack != null ) {
                        // no listener bound, do not hold track in memory
                        currentTrack.clear();
                        currentTrack = null;
                    }
                }
            break;
            default:
                Log.wtf( TAG, String.format("Unknown level %d in onTrimMemory", level));
                break;
        }
    }
}
