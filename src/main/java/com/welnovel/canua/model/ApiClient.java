package com.welnovel.canua.model;

import android.os.Build;
import android.util.Log;

import b.b.q;
import b.b.t;
import b.b.x;
import b.r;
import b.s;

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
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.osmdroid.f.d;

/**
 * The main API client, used as the central factory of Retrofit API access
 */
public class ApiClient {
    private final String TAG = "TCCApiClient";

    private static ApiClient instance = null;
    private final String accessTokenKey = "apmatoAccessToken";
    private final String expiresKey = "apmatoExpiresKey";
    private final String deviceIdKey = "apmatoDeviceId";
    private Singleton database;
    private String deviceId = null;
    
    public ApiClient() {
        database = Singleton.getInstance();
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public static RiverService riverService() {
        return createRetrofit().a(RiverService.class);
    }

    private boolean hasConnection(){
        return TCCApplication.getInstance().isOnline();
    }

    private String getAccessToken() {
        if(deviceId == null) {
            deviceId = UserProfile.sharedInstance2().getAccessToken();
        }
        return deviceId;
    }

    private static OkHttpClient createHttpClient() {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] {
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[]{};
                        }
                    }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            builder.addInterceptor(logging);
            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static s createRetrofit() {

        s.a_2 retrofitBuilder;

        if (Build.VERSION.SDK_INT >= 22) {
            retrofitBuilder = new s.a_2()
                    .a("https://user.river-api.example")
                    .a(b.a.a.a_2.a())
                    ;
        } else {
            retrofitBuilder = new s.a_2()
                    .a("https://user.river-api.example")
                    .a(b.a.a.a_2.a())
                    .a(createHttpClient())
            ;
        }

        return retrofitBuilder.a();
    }

    //******************************************************************
    //  Restful Client extras
    //******************************************************************

    public void fetchRiverDescription(int riverId, final RiverDescriptionCallback callback) {
        if(hasConnection()) {
            riverService().getDescription(getAccessToken(), riverId).a(new b.d<WaterInfo>() {
                @Override
                public void a(b.b_2<WaterInfo> call, r<WaterInfo> response) {
                    if (response.d() != null) {
                        callback.onDescription(response.d());
                    } else {
                        callback.onFailure();
                    }
                }

                @Override
                public void a(b.b_2<WaterInfo> call, Throwable t) {
                    Log.d(TAG, String.format("failed to get riverDescription: %s", t.toString()));
                    callback.onFailure();
                }
            });
        } else {
            callback.onFailure();
        }
    }

    public void fetchNodes(int riverId, final NodeListCallback callback) {
        if(hasConnection()) {
            riverService().getNodes(getAccessToken(), riverId, 2).a(new b.d<NodeList>() {
                @Override
                public void a(b.b_2<NodeList> call, r<NodeList> response) {
                    NodeList nodeList = response.d();
                    if (nodeList != null) {
                        callback.onNodes(nodeList.getNodes());
                    } else {
                        callback.onNodes(new ArrayList<Segment>());
                    }
                }

                @Override
                public void a(b.b_2<NodeList> call, Throwable t) {
                    callback.onNodes(new ArrayList<Segment>());
                }
            });
        } else {
            callback.onNodes(new ArrayList<Segment>());
        }
    }

    public void fetchObjects(int riverId, final ObjectListCallback callback) {
        if(hasConnection()) {
            riverService().getObjects(getAccessToken(), riverId).a(new b.d<ObjectListResponse>() {
                @Override
                public void a(b.b_2<ObjectListResponse> call, r<ObjectListResponse> response) {
                    ObjectListResponse objectListResponse = response.d();
                    if (objectListResponse != null) {
                        callback.onObjects(objectListResponse.getObjects());
                    } else {
                        callback.onObjects(new ArrayList<Place>());
                    }
                }

                @Override
                public void a(b.b_2<ObjectListResponse> call, Throwable t) {
                    callback.onObjects(new ArrayList<Place>());
                }
            });
        } else {
            callback.onObjects(new ArrayList<Place>());
        }
    }

    public void fetchProfile(final ProfileCallback callback) {
        if(hasConnection()) {
            riverService().getProfile(getAccessToken(), (int) Math.abs(Math.random()*30000)).a(new b.d<com.welnovel.canua.model2.UserProfile>() {
                @Override
                public void a(b.b_2<com.welnovel.canua.model2.UserProfile> call, r<com.welnovel.canua.model2.UserProfile> response) {
                    callback.onProfile(response != null ? response.d() : null);
                }

                @Override
                public void a(b.b_2<com.welnovel.canua.model2.UserProfile> call, Throwable t) {
                    callback.onProfile(null);
                }
            });
        } else {
            callback.onProfile(null);
        }
    }

    public void fetchTracks(String riverIds, final TrackListCallback callback) {
        if(hasConnection()) {
            if (riverIds == null || riverIds.length() == 0) {
                callback.onTracks(new ArrayList<TrackObject>());
                return;
            }
            riverService().getTracks(getAccessToken(), riverIds).a(new b.d<ObjectResultList>() {
                @Override
                public void a(b.b_2<ObjectResultList> call, r<ObjectResultList> response) {
                    ObjectResultList result = response.d();
                    if (result != null) {
                        List<TrackObject> tracks = result.getResults();
                        callback.onTracks(tracks);
                    } else {
                        callback.onTracks(new ArrayList<TrackObject>());
                    }
                }

                @Override
                public void a(b.b_2<ObjectResultList> call, Throwable t) {
                    callback.onTracks(new ArrayList<TrackObject>());
                }
            });
        } else {
            callback.onTracks(new ArrayList<TrackObject>());
        }
    }

    public void uploadTrack(String fileName, final UploadCallback callback) {
        long timestamp = System.currentTimeMillis()/1000;
        String serverFileName = String.format("usertrack-%d.gpx", timestamp);
        File file = new File(fileName);
        MultipartBody.Part body = MultipartBody.Part.createFormData("gpx", serverFileName, RequestBody.create(MediaType.parse("application/octet-stream"), file));
        String path = String.format("/uploadefb/usertrack-%d", timestamp);
        riverService().uploadTrack(path, getAccessToken(), body).a(new b.d<ResponseBody>() {

            @Override
            public void a(b.b_2<ResponseBody> call, r<ResponseBody> response) {
                ResponseBody responseBody = response.d();
                if(responseBody == null) {
                    callback.onUploaded(false);
                } else {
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
                    callback.onUploaded(true);
                }
            }

            @Override
            public void a(b.b_2<ResponseBody> call, Throwable t) {
                callback.onUploaded(false);
            }
        });
    }

    public void fetchRiverNames(String prefix, final RiverNamesCallback callback) {
        if(hasConnection()) {
            riverService().getRiverNames(getAccessToken(), prefix).a(new b.d<GroupResultList>() {
                @Override
                public void a(b.b_2<GroupResultList> call, r<GroupResultList> response) {
                    if (response.d() != null) {
                        callback.onRiverNames(response.d());
                    } else {
                        callback.onFailure();
                    }
                }

                @Override
                public void a(b.b_2<GroupResultList> call, Throwable t) {
                    Log.d(TAG, "failed to get riverNames");
                    callback.onFailure();
                }
            });
        } else {
            callback.onFailure();
        }
    }

    public interface RiverDescriptionCallback {
        void onDescription(WaterInfo waterInfo);
        void onFailure();
    }

    public interface RiverNamesCallback {
        void onRiverNames(GroupResultList object);
        void onFailure();
    }

    public interface NodeListCallback {
        void onNodes(List<Segment> objects);
    }

    public interface ProfileCallback {
        void onProfile(com.welnovel.canua.model2.UserProfile object);
    }

    public interface ObjectListCallback {
        void onObjects(List<Place> objects);
    }

    public interface TrackListCallback {
        void onTracks(List<TrackObject> tracks);
    }

    public interface UploadCallback  {
        void onUploaded(boolean isOk);
    }

    public static interface AdvertisementCallback {
        void onAdvertisement(ImageLink objects);
    }

    public interface RiverService {
        @b.b.f(a = "/riverdb/descriptionByRiverId")
        b.b_2<WaterInfo> getDescription(@t(a = "access_token") String accessToken, @t(a = "id") int id);


        @b.b.f(a = "/V2/riverdb/riverIDsInOSMTiles")
        b.b_2<WaterResultList> getRiverIds(@t(a = "access_token") String accessToken, @t(a = "tiles") String tiles);

        @b.b.f(a = "/V2/riverdb/riverObjectsForOSMTiles")
        b.b_2<MapResultResponse> getRiverObjects(@t(a = "access_token") String accessToken, @t(a = "tiles") String tiles);

        @b.b.f(a = "/V2/riverdb/tracksByRiverIDs")
        b.b_2<ObjectResultList> getTracks(@t(a = "access_token") String accessToken, @t(a = "riverIds") String riverIds);

        @b.b.f(a = "/riverdb/objectsForRiverId")
        b.b_2<ObjectListResponse> getObjects(@t(a = "access_token") String accessToken, @t(a = "id") int id);

        @b.b.f(a = "/riverdb/nodesForRiverId")
        b.b_2<NodeList> getNodes(@t(a = "access_token") String accessToken, @t(a = "id") int id, @t(a = "version") int version);

        @b.b.o
        @b.b.l
        b.b_2<ResponseBody> uploadTrack(@x String path, @t(a = "access_token") String accessToken, @q MultipartBody.Part file);

        @b.b.f(a = "api/v1/profile")
        b.b_2<com.welnovel.canua.model2.UserProfile> getProfile(@t(a = "access_token") String accessToken, @t(a = "unique") int unique);

        @b.b.f(a = "/V2/riverdb/riverNames")
        b.b_2<GroupResultList> getRiverNames(@t(a = "access_token") String accessToken, @t(a = "pre") String prefix);

        @b.b.f(a = "/ads/single/story")
        b.b_2<ImageLink> getAdvertisement2(@t(a = "access_token") String accessToken, @t(a = "type") String advtype, @t(a = "adLat") double lat, @t(a = "adLon") double lon, @t(a = "reg_id") int regId, @t(a = "obj_id") int objId);

        @b.b.o(a = "/msgkanu.php")
        @b.b.e
        b.b_2<Void> postMessage(@b.b.d Map<String, String> fields);
    }

    public void fetchRiverIdsForTiles(ArrayList<TileMath.Tile> tiles, final RiverIdListCallback callback) {
        if(hasConnection()) {
            if (tiles.size() == 0) {
                callback.onRiverIds(null);
                return;
            }
            String allTiles = TileMath.serializeTiles(tiles);
            Log.i(TAG, String.format("getRiverIDsInOSMTiles for %s", allTiles));
            riverService().getRiverIds(getAccessToken(), allTiles).a(new b.d<WaterResultList>() {
                @Override
                public void a(b.b_2<WaterResultList> call, r<WaterResultList> response) {
                    List<RiverTile> riverIds;
                    try {
                        WaterResultList result = response.d();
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
                public void a(b.b_2<WaterResultList> call, Throwable t) {
                    Log.e(TAG, String.format("Error receiving tracks in getRiverIDsInOSMTiles. Returning empty list"));
                    ArrayList<RiverTile> riverIds = new ArrayList<>();
                    callback.onRiverIds(riverIds);
                }
            });
        } else {
            callback.onRiverIds(new ArrayList<RiverTile>());
        }
    }

    public void fetchRiverObjectsForTiles(ArrayList<TileMath.Tile> tiles, final RiverObjectMapCallback callback) {
        if(hasConnection()) {
            String allTiles = TileMath.serializeTiles(tiles);
            riverService().getRiverObjects(getAccessToken(), allTiles).a(new b.d<MapResultResponse>() {
                @Override
                public void a(b.b_2<MapResultResponse> call, r<MapResultResponse> response) {
                    MapResultResponse result = response.d();
                    HashMap<String, RiverObjectsInTileList> riverObjectMap = result != null ? result.getResults() : null;
                    if (riverObjectMap == null) {
                        riverObjectMap = new HashMap<>();
                    }
                    callback.onRiverObjects(riverObjectMap);
                }

                @Override
                public void a(b.b_2<MapResultResponse> call, Throwable t) {
                    callback.onRiverObjects(new HashMap<String, RiverObjectsInTileList>());
                }
            });
        } else {
            callback.onRiverObjects(new HashMap<String, RiverObjectsInTileList>());
        }
    }

    public interface RiverIdListCallback {
        void onRiverIds(List<RiverTile> riverIds);
    }

    public interface RiverObjectMapCallback {
        void onRiverObjects(HashMap<String, RiverObjectsInTileList> tileObjects);
    }

    public void fetchAdvertisement(String type, final d point, int  regId, int objId, final AdvertisementCallback callback) {

        if(hasConnection()) {
            String token = getAccessToken();
            riverService().getAdvertisement2(token, type, point.a(), point.b(), regId, objId).a(new b.d<ImageLink>() {

                @Override
                public void a(b.b_2<ImageLink> call, r<ImageLink> response) {
                    if (response != null && response.d() != null) {
                        ImageLink imageLink = response.d();
                        imageLink.getImgUrl();
                        callback.onAdvertisement(imageLink);
                    } else {
                        callback.onAdvertisement(null);
                    }
                }

                @Override
                public void a(b.b_2<ImageLink> call, Throwable t) {
                    Log.e(TAG, "Error in getAdvertisement(): " + t.toString());
                    callback.onAdvertisement(null);
                }
            });
        } else {
            callback.onAdvertisement(null);
        }
    }
}
