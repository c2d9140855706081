/*
 * Wraps a Retrofit service for a river database server and turns each endpoint into a method that
 * reports back through a small callback interface. Each fetch method checks connectivity, reads
 * the current access token from UserProfile, enqueues an asynchronous call built by
 * riverService(), and hands the parsed body to its callback. When the device is offline, the call
 * fails or the body is null, the methods pass an empty list or map, null, false, or call onFailure
 * instead of throwing. The offline path runs the callback synchronously on the calling thread,
 * before the method returns; otherwise Retrofit runs it later, on the Android main thread by
 * default.
 */
package com.welnovel.canua.model;

import android.os.Build;
import android.util.Log;

import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;
import retrofit2.Response;
import retrofit2.Retrofit;

import com.welnovel.canua.app.TCCApplication;
import com.welnovel.canua.cache.RiverObjectsInTileList;
import com.welnovel.canua.helpers.TileMath;
import com.welnovel.canua.model2.GroupResultList;
import com.welnovel.canua.model2.ImageLink;
import com.welnovel.canua.model2.MapResultResponse;
import com.welnovel.canua.model2.NodeList;
import com.welnovel.canua.model2.ObjectListResponse;
import com.welnovel.canua.model2.ObjectResultList;
import com.welnovel.canua.model2.TrackObject;
import com.welnovel.canua.model2.WaterInfo;
import com.welnovel.canua.model2.WaterResultList;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.logging.HttpLoggingInterceptor;

import org.osmdroid.util.GeoPoint;

/**
 * The main API client, used as the central factory of Retrofit API access
 */
public class ApiClient {
    /**
     * Log tag shared by every Log call in this class.
     */
    private final String TAG = "TCCApiClient";

    /**
     * Created on the first getInstance call and reused by later calls.
     */
    private static ApiClient instance = null;
    private final String accessTokenKey = "apmatoAccessToken";
    private final String expiresKey = "apmatoExpiresKey";
    private final String deviceIdKey = "apmatoDeviceId";
    private Singleton database;
    /**
     * Holds the token read by the most recent getAccessToken call; requests take the token from
     * that method, not from this field.
     */
    private String accessToken = null;
    
    /**
     * The constructor is public, so instances besides the shared one can be made; each looks up
     * the Singleton when it is built.
     */
    public ApiClient() {
        database = Singleton.getInstance();
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Builds a new Retrofit object, and on older Android a new OkHttpClient, on every call, so
     * each request gets its configuration afresh from createRetrofit.
     */
    public static RiverService riverService() {
        return createRetrofit().create(RiverService.class);
    }

    /**
     * Consulted before every request except uploadTrack, which sends regardless of connectivity.
     */
    private boolean hasConnection(){
        return TCCApplication.getInstance().isOnline();
    }

    /**
     * Re-reads the token from UserProfile on every request, so a changed login takes effect on the
     * next call without resetting this client.
     */
    private String getAccessToken() {
        accessToken = UserProfile.sharedInstance().getAccessToken();
        return accessToken;
    }

    /**
     * Builds the client used below API 22: TLS through an explicit SSLContext with the platform
     * trust managers, hostname checks delegated to OkHttp's verifier, and BASIC logging; any setup
     * exception is rethrown unchecked, so it surfaces from riverService().
     */
    private static OkHttpClient createHttpClient() {
        try {
            // The platform's trust store checks the server's certificate chain
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the system's default CA certificates.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // Install the platform's trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is offered during the handshake.
            sslContext.init(null, trustManagers, new java.security.SecureRandom());

            // Create an ssl socket factory with that trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BASIC logs only the request line and the response status and size, not headers or
            // bodies.
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The cast relies on the default factory placing an X509TrustManager first in the
            // array; OkHttp needs that trust manager alongside the socket factory.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Checks the requested hostname against the names in the server certificate.
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            });
            builder.addInterceptor(logging);
            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Retrofit createRetrofit() {

        Retrofit.Builder retrofitBuilder;

        // From API 22 up, Retrofit uses its own default OkHttpClient; below that, the custom
        // client from createHttpClient is installed. Both branches use the same base URL and parse
        // JSON bodies with Gson.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            retrofitBuilder = new Retrofit.Builder()
                    .baseUrl(TCCApplication.serverUrl("https://user.river-api.example"))
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    ;
        } else {
            retrofitBuilder = new Retrofit.Builder()
                    .baseUrl(TCCApplication.serverUrl("https://user.river-api.example"))
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .client(createHttpClient())
            ;
        }

        return retrofitBuilder.build();
    }

    //******************************************************************
    //  Restful Client extras
    //******************************************************************

    public void fetchRiverDescription(int riverId, final RiverDescriptionCallback callback) {
        // Offline, onFailure runs at once; online, exactly one of onDescription or onFailure runs
        // when the call completes.
        if(hasConnection()) {
            riverService().getDescription(getAccessToken(), riverId).enqueue(new retrofit2.Callback<WaterInfo>() {
                @Override
                public void onResponse(retrofit2.Call<WaterInfo> call, Response<WaterInfo> response) {
                    // Retrofit leaves body() null for non-2xx responses, so a server error ends in
                    // onFailure just like a network failure.
                    if (response.body() != null) {
                        callback.onDescription(response.body());
                    } else {
                        callback.onFailure();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<WaterInfo> call, Throwable t) {
                    Log.d(TAG, String.format("failed to get riverDescription: %s", t.toString()));
                    callback.onFailure();
                }
            });
        } else {
            callback.onFailure();
        }
    }

    /**
     * Every failure becomes an empty list, so a caller cannot tell a network error from a river
     * with no nodes.
     */
    public void fetchNodes(int riverId, final NodeListCallback callback) {
        if(hasConnection()) {
            // The version query is always 2 for this call.
            riverService().getNodes(getAccessToken(), riverId, 2).enqueue(new retrofit2.Callback<NodeList>() {
                @Override
                public void onResponse(retrofit2.Call<NodeList> call, Response<NodeList> response) {
                    NodeList nodeList = response.body();
                    if (nodeList != null) {
                        callback.onNodes(nodeList.getNodes());
                    } else {
                        callback.onNodes(new ArrayList<Segment>());
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<NodeList> call, Throwable t) {
                    callback.onNodes(new ArrayList<Segment>());
                }
            });
        } else {
            callback.onNodes(new ArrayList<Segment>());
        }
    }

    /**
     * Same pattern as fetchNodes: a missing body, a failed call or no connection all yield an
     * empty list of Place.
     */
    public void fetchObjects(int riverId, final ObjectListCallback callback) {
        if(hasConnection()) {
            riverService().getObjects(getAccessToken(), riverId).enqueue(new retrofit2.Callback<ObjectListResponse>() {
                @Override
                public void onResponse(retrofit2.Call<ObjectListResponse> call, Response<ObjectListResponse> response) {
                    ObjectListResponse objectListResponse = response.body();
                    if (objectListResponse != null) {
                        callback.onObjects(objectListResponse.getObjects());
                    } else {
                        callback.onObjects(new ArrayList<Place>());
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ObjectListResponse> call, Throwable t) {
                    callback.onObjects(new ArrayList<Place>());
                }
            });
        } else {
            callback.onObjects(new ArrayList<Place>());
        }
    }

    /**
     * The unique value is Math.random() scaled to [0, 30000) and truncated, so it is 0 to 29999;
     * for 0.5 it is 15000. Math.abs changes nothing since the product is never negative. The value
     * varies the query string from one call to the next.
     */
    public void fetchProfile(final ProfileCallback callback) {
        if(hasConnection()) {
            riverService().getProfile(getAccessToken(), (int) Math.abs(Math.random()*30000)).enqueue(new retrofit2.Callback<com.welnovel.canua.model2.UserProfile>() {
                @Override
                public void onResponse(retrofit2.Call<com.welnovel.canua.model2.UserProfile> call, Response<com.welnovel.canua.model2.UserProfile> response) {
                    // The body is null for non-2xx responses, so onProfile(null) covers offline,
                    // network failure and server error alike.
                    callback.onProfile(response != null ? response.body() : null);
                }

                @Override
                public void onFailure(retrofit2.Call<com.welnovel.canua.model2.UserProfile> call, Throwable t) {
                    callback.onProfile(null);
                }
            });
        } else {
            callback.onProfile(null);
        }
    }

    /**
     * riverIds is sent unchanged as one query string; null or empty returns an empty list without
     * a request, the same result as the offline branch.
     */
    public void fetchTracks(String riverIds, final TrackListCallback callback) {
        if(hasConnection()) {
            if (riverIds == null || riverIds.length() == 0) {
                callback.onTracks(new ArrayList<TrackObject>());
                return;
            }
            riverService().getTracks(getAccessToken(), riverIds).enqueue(new retrofit2.Callback<ObjectResultList>() {
                @Override
                public void onResponse(retrofit2.Call<ObjectResultList> call, Response<ObjectResultList> response) {
                    ObjectResultList result = response.body();
                    if (result != null) {
                        List<TrackObject> tracks = result.getResults();
                        callback.onTracks(tracks);
                    } else {
                        callback.onTracks(new ArrayList<TrackObject>());
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ObjectResultList> call, Throwable t) {
                    callback.onTracks(new ArrayList<TrackObject>());
                }
            });
        } else {
            callback.onTracks(new ArrayList<TrackObject>());
        }
    }

    /**
     * Sends a GPX file as multipart form data without checking connectivity; a send failure or a
     * non-2xx response reports false.
     */
    public void uploadTrack(String fileName, final UploadCallback callback) {
        // The timestamp in seconds names both the uploaded part and the request path, so they
        // match; for 1234567 they are usertrack-1234567.gpx and /uploadefb/usertrack-1234567. Two
        // uploads in the same second get the same names.
        long timestamp = System.currentTimeMillis()/1000;
        String serverFileName = String.format("usertrack-%d.gpx", timestamp);
        File file = new File(fileName);
        // The part is sent under the form field gpx; OkHttp reads the file when the request body
        // is written, so a missing file shows up as onFailure, not as an exception here.
        MultipartBody.Part body = MultipartBody.Part.createFormData("gpx", serverFileName, RequestBody.create(MediaType.parse("application/octet-stream"), file));
        String path = String.format("/uploadefb/usertrack-%d", timestamp);
        // The path starts with a slash, so Retrofit resolves it from the host root of the base
        // URL.
        riverService().uploadTrack(path, getAccessToken(), body).enqueue(new retrofit2.Callback<ResponseBody>() {

            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody responseBody = response.body();
                if(responseBody == null) {
                    callback.onUploaded(false);
                } else {
                    // The body is read only for logging; if reading fails the array stays empty,
                    // the log shows an empty response, and the upload is still reported as
                    // successful.
                    byte[] bytes = new byte[0];
                    try {
                        bytes = responseBody.bytes();
                    } catch (IOException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    String s = "";
                    try {
                        s = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "response:" + s);
                    // Any non-null body counts as success; its content is not checked.
                    callback.onUploaded(true);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                callback.onUploaded(false);
            }
        });
    }

    /**
     * The prefix is passed to the server unchanged as the pre query parameter.
     */
    public void fetchRiverNames(String prefix, final RiverNamesCallback callback) {
        if(hasConnection()) {
            riverService().getRiverNames(getAccessToken(), prefix).enqueue(new retrofit2.Callback<GroupResultList>() {
                @Override
                public void onResponse(retrofit2.Call<GroupResultList> call, Response<GroupResultList> response) {
                    if (response.body() != null) {
                        callback.onRiverNames(response.body());
                    } else {
                        callback.onFailure();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<GroupResultList> call, Throwable t) {
                    Log.d(TAG, "failed to get riverNames");
                    callback.onFailure();
                }
            });
        } else {
            callback.onFailure();
        }
    }

    /**
     * Exactly one of the two methods runs per fetchRiverDescription call.
     */
    public interface RiverDescriptionCallback {
        void onDescription(WaterInfo waterInfo);
        void onFailure();
    }

    /**
     * Exactly one of the two methods runs per fetchRiverNames call.
     */
    public interface RiverNamesCallback {
        void onRiverNames(GroupResultList object);
        void onFailure();
    }

    /**
     * Receives an empty list, never null, when fetchNodes cannot get nodes.
     */
    public interface NodeListCallback {
        void onNodes(List<Segment> objects);
    }

    /**
     * Receives null when offline, on network failure or on a non-2xx response.
     */
    public interface ProfileCallback {
        void onProfile(com.welnovel.canua.model2.UserProfile object);
    }

    /**
     * Receives an empty list, never null, when fetchObjects cannot get objects.
     */
    public interface ObjectListCallback {
        void onObjects(List<Place> objects);
    }

    /**
     * Receives an empty list for empty input, offline, failure or a missing body.
     */
    public interface TrackListCallback {
        void onTracks(List<TrackObject> tracks);
    }

    /**
     * True only when the server answered with a non-null body.
     */
    public interface UploadCallback  {
        void onUploaded(boolean isOk);
    }

    /**
     * Receives null when offline, on failure or when no body came back.
     */
    public static interface AdvertisementCallback {
        void onAdvertisement(ImageLink objects);
    }

    /**
     * Retrofit endpoint definitions; every call except postMessage carries the access token as a
     * query parameter. Paths starting with a slash resolve from the host root of the base URL,
     * while a path without one resolves against the base URL's own path.
     */
    public interface RiverService {
        @retrofit2.http.GET("/riverdb/descriptionByRiverId")
        retrofit2.Call<WaterInfo> getDescription(@Query("access_token") String accessToken, @Query("id") int id);


        @retrofit2.http.GET("/V2/riverdb/riverIDsInOSMTiles")
        retrofit2.Call<WaterResultList> getRiverIds(@Query("access_token") String accessToken, @Query("tiles") String tiles);

        @retrofit2.http.GET("/V2/riverdb/riverObjectsForOSMTiles")
        retrofit2.Call<MapResultResponse> getRiverObjects(@Query("access_token") String accessToken, @Query("tiles") String tiles);

        @retrofit2.http.GET("/V2/riverdb/tracksByRiverIDs")
        retrofit2.Call<ObjectResultList> getTracks(@Query("access_token") String accessToken, @Query("riverIds") String riverIds);

        @retrofit2.http.GET("/riverdb/objectsForRiverId")
        retrofit2.Call<ObjectListResponse> getObjects(@Query("access_token") String accessToken, @Query("id") int id);

        @retrofit2.http.GET("/riverdb/nodesForRiverId")
        retrofit2.Call<NodeList> getNodes(@Query("access_token") String accessToken, @Query("id") int id, @Query("version") int version);

        @retrofit2.http.POST
        @retrofit2.http.Multipart
        retrofit2.Call<ResponseBody> uploadTrack(@Url String path, @Query("access_token") String accessToken, @Part MultipartBody.Part file);

        /**
         * Unlike the other paths this one has no leading slash, so it is appended to any path in
         * the base URL instead of replacing it.
         */
        @retrofit2.http.GET("api/v1/profile")
        retrofit2.Call<com.welnovel.canua.model2.UserProfile> getProfile(@Query("access_token") String accessToken, @Query("unique") int unique);

        @retrofit2.http.GET("/V2/riverdb/riverNames")
        retrofit2.Call<GroupResultList> getRiverNames(@Query("access_token") String accessToken, @Query("pre") String prefix);

        /**
         * Sends the ad type, the map position as adLat and adLon, and the two ids as query
         * parameters.
         */
        @retrofit2.http.GET("/ads/single/story")
        retrofit2.Call<ImageLink> getAdvertisement(@Query("access_token") String accessToken, @Query("type") String advtype, @Query("adLat") double lat, @Query("adLon") double lon, @Query("reg_id") int regId, @Query("obj_id") int objId);

        /**
         * Posts the map entries as form fields; the Void type discards any response body.
         */
        @retrofit2.http.POST("/msgkanu.php")
        @retrofit2.http.FormUrlEncoded
        retrofit2.Call<Void> postMessage(@retrofit2.http.FieldMap Map<String, String> fields);
    }

    /**
     * An empty tile list makes the callback receive null, not an empty list, so callers must
     * handle both. Otherwise all tiles go in one request as the single string from
     * TileMath.serializeTiles.
     */
    public void fetchRiverIdsForTiles(ArrayList<TileMath.Tile> tiles, final RiverIdListCallback callback) {
        if(hasConnection()) {
            if (tiles.size() == 0) {
                callback.onRiverIds(null);
                return;
            }
            String allTiles = TileMath.serializeTiles(tiles);
            Log.i(TAG, String.format("getRiverIDsInOSMTiles for %s", allTiles));
            riverService().getRiverIds(getAccessToken(), allTiles).enqueue(new retrofit2.Callback<WaterResultList>() {
                @Override
                public void onResponse(retrofit2.Call<WaterResultList> call, Response<WaterResultList> response) {
                    List<RiverTile> riverIds;
                    // The catch also covers a body whose getResults() is null: riverIds.size() in
                    // the log line throws, and the callback gets an empty list instead.
                    try {
                        WaterResultList result = response.body();
                        if (result != null) {
                            riverIds = result.getResults();
                            Log.i(TAG, String.format("received %d riverIDsInOSMTiles", riverIds.size()));
                        } else {
                            riverIds = new ArrayList<>();
                        }
                    } catch (Exception e) {
                        riverIds = new ArrayList<>();
                        Log.e(TAG, String.format("exception %s ", e.toString()));
                    }
                    callback.onRiverIds(riverIds);
                }

                @Override
                public void onFailure(retrofit2.Call<WaterResultList> call, Throwable t) {
                    // Network or parse failures give an empty list here, not the null used for
                    // empty input.
                    Log.e(TAG, String.format("Error receiving tracks in getRiverIDsInOSMTiles. Returning empty list"));
                    ArrayList<RiverTile> riverIds = new ArrayList<>();
                    callback.onRiverIds(riverIds);
                }
            });
        } else {
            callback.onRiverIds(new ArrayList<RiverTile>());
        }
    }

    /**
     * Unlike fetchRiverIdsForTiles, an empty tile list is still sent to the server. A null body or
     * null results both become an empty map, so the callback never gets null.
     */
    public void fetchRiverObjectsForTiles(ArrayList<TileMath.Tile> tiles, final RiverObjectMapCallback callback) {
        if(hasConnection()) {
            String allTiles = TileMath.serializeTiles(tiles);
            riverService().getRiverObjects(getAccessToken(), allTiles).enqueue(new retrofit2.Callback<MapResultResponse>() {
                @Override
                public void onResponse(retrofit2.Call<MapResultResponse> call, Response<MapResultResponse> response) {
                    MapResultResponse result = response.body();
                    HashMap<String, RiverObjectsInTileList> riverObjectMap = result != null ? result.getResults() : null;
                    if (riverObjectMap == null) {
                        riverObjectMap = new HashMap<>();
                    }
                    callback.onRiverObjects(riverObjectMap);
                }

                @Override
                public void onFailure(retrofit2.Call<MapResultResponse> call, Throwable t) {
                    callback.onRiverObjects(new HashMap<String, RiverObjectsInTileList>());
                }
            });
        } else {
            callback.onRiverObjects(new HashMap<String, RiverObjectsInTileList>());
        }
    }

    /**
     * Gets null only when fetchRiverIdsForTiles receives no tiles; otherwise a list, possibly
     * empty.
     */
    public interface RiverIdListCallback {
        void onRiverIds(List<RiverTile> riverIds);
    }

    /**
     * The map passed in is never null; empty on any failure or when offline.
     */
    public interface RiverObjectMapCallback {
        void onRiverObjects(HashMap<String, RiverObjectsInTileList> tileObjects);
    }

    /**
     * point is dereferenced only on the online path, so it must be non-null when a connection
     * exists.
     */
    public void fetchAdvertisement(String type, final GeoPoint point, int  regId, int objId, final AdvertisementCallback callback) {

        if(hasConnection()) {
            String token = getAccessToken();
            riverService().getAdvertisement(token, type, point.getLatitude(), point.getLongitude(), regId, objId).enqueue(new retrofit2.Callback<ImageLink>() {

                @Override
                public void onResponse(retrofit2.Call<ImageLink> call, Response<ImageLink> response) {
                    // Any response without a body, including non-2xx, yields null, like a failed
                    // call.
                    if (response != null && response.body() != null) {
                        ImageLink imageLink = response.body();
                        callback.onAdvertisement(imageLink);
                    } else {
                        callback.onAdvertisement(null);
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ImageLink> call, Throwable t) {
                    Log.e(TAG, "Error in getAdvertisement(): " + t.toString());
                    callback.onAdvertisement(null);
                }
            });
        } else {
            callback.onAdvertisement(null);
        }
    }
}
