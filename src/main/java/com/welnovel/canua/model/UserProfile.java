/*
 * Keeps the signed-in user's token, names, photo path, efbId and efbName in memory and in a
 * private SharedPreferences file. initialize(context) must run once before sharedInstance()
 * returns anything but null. Each setter writes its value through with apply(), so the constructor
 * reloads the same state on the next start. login(uri) reads a login address, stores its values
 * and, when an efbId is present, corrects it from a profile fetch before reporting success; the
 * staff flag is derived from the username on load and on each setUsername.
 */
package com.welnovel.canua.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserProfile {

    private static UserProfile instance;
    private String accessToken;
    private String username;
    private String displayName;
    //efbId is string!
    private String efbId;
    private String efbName;
    private String photoFilePath;
    private final String defaultKey = "777777";
    private SharedPreferences prefs;
    private boolean staffAccount;
    /**
     * Set by the most recent login call and not persisted.
     */
    private boolean urlHandled;

    private UserProfile(Context context) {
        prefs = context.getSharedPreferences("com.welnovel.canua", Context.MODE_PRIVATE);
        accessToken = prefs.getString("access_token", null);
        username = prefs.getString("username", null);
        displayName = prefs.getString("displayname", null);
        photoFilePath = prefs.getString("photo_file_path", null);

        // getString throws ClassCastException when the stored value is not a string, so an id
        // stored as int is read back as its decimal text; 0 becomes "0", which getEfbId and
        // hasEfbId treat as no id.
        try {
            efbId = prefs.getString("efbId", null);
        } catch (Exception e) {
            efbId = String.valueOf(prefs.getInt("efbId", 0));
        }

        efbName = prefs.getString("efbName", null);
        if (username != null && username.contains("@example.")) {
            staffAccount = true;
        } else {
            staffAccount = false;
        }
    }

    public static UserProfile sharedInstance() {
        return instance;
    }

    /**
     * A second call keeps the first instance, ignores the new context and logs an error.
     */
    public static UserProfile initialize(Context context) {
        if (instance != null) {
            Log.e("TCCUserProfile", "is already initialized. Use sharedInstance() instead!!!!");
        } else {
            instance = new UserProfile(context);
        }

        return instance;

    }

    /**
     * Returns the digest as lowercase hex, two characters per byte, so 32 characters; the padding
     * loop turns e.g. 0x0a from "a" into "0a". If MD5 is unavailable a fixed string is returned
     * instead.
     */
    private static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String s = Integer.toHexString(b & 0xFF);
                while (s.length() < 2) s = "0" + s;
                sb.append(s);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "12345";
    }

    /**
     * Only a non-empty access_token changes stored state; without one the callback is never
     * called. isUrlHandled is set either way.
     */
    public void login(Uri uri, LoginCallback callback) {
        String accessToken = uri.getQueryParameter("access_token");
        String username = uri.getQueryParameter("username");
        String displayName = uri.getQueryParameter("displayname");
        String photoUrl = uri.getQueryParameter("photo");
        String efbId = uri.getQueryParameter("efbId");
        urlHandled = "tourapp-login".equals(uri.getScheme()) || (accessToken != null && accessToken.length() > 0);
        // The token is masked in the log; the efbName shown is the stored one, not one from the
        // address.
        Log.d("TCMLogin", "token:" + (accessToken != null ? "<hidden>" : null) + " username:" + username + " displayname:" + displayName + " photourl:" + photoUrl + " efbID: " + efbId + " efbName: " + this.getEfbName());

        if (accessToken != null && accessToken.length() > 0) {
            setAccessToken(accessToken);
            // An empty username falls back to a fixed placeholder name before it is stored.
            if (username == null || username.length() <= 0) {
                username = "Socialmedia";
            }
            setUsername(username);
            setDisplayName(displayName);
            setPhotoFilePath(photoUrl);
            // With an efbId the callback waits for the profile fetch, which may overwrite the id
            // and always sets efbName; onLoggedIn runs only when that fetch reports back.
            if (efbId != null) {
                setEfbId(efbId);
                ApiClient apiClient = new ApiClient();
                apiClient.fetchProfile(new ApiClient.ProfileCallback() {
                    @Override
                    public void onProfile(com.welnovel.canua.model2.UserProfile userProfile) {
                        if (!UserProfile.this.getEfbId().equals(userProfile.getEfb().getUserId())) {
                            UserProfile.this.setEfbId(userProfile.getEfb().getUserId());
                        }
                        UserProfile.this.setEfbName(userProfile.getEfb().getUsername());
                        callback.onLoggedIn();
                    }
                });
            } else {
                callback.onLoggedIn();
            }
        }

    }

    public void setAccessToken(String accessToken) {
        SharedPreferences.Editor edit = prefs.edit();
        this.accessToken = accessToken;
        edit.putString("access_token", this.accessToken);
        edit.apply();
    }

    public void setStaffAccount(boolean staffAccount) {
        this.staffAccount = staffAccount;
    }

    /**
     * Writes null to every persisted field, so the next constructor reads them all as null.
     */
    public void logout() {
        setEfbId(null);
        setEfbName(null);
        this.setAccessToken(null);
        this.setDisplayName(null);
        this.setUsername(null);
        this.setPhotoFilePath(null);
        staffAccount = false;
    }

    public void setUsername(String username) {
        SharedPreferences.Editor edit = prefs.edit();
        this.username = username;
        edit.putString("username", this.username);
        edit.apply();
        // Recomputed on every change, so a value from setStaffAccount only lasts until the next
        // setUsername or reload.
        staffAccount = (this.username != null && this.username.contains("@example."));
    }

    public void setDisplayName(String displayName) {
        SharedPreferences.Editor edit = prefs.edit();
        this.displayName = displayName;
        edit.putString("displayname", this.displayName);
        edit.apply();
    }

    public boolean hasAccessToken() {
        return (accessToken != null && accessToken.length() > 0);
    }

    public String getAccessToken() {
        // An empty token is normalised to null in memory only; the stored value is untouched.
        if (accessToken != null && accessToken.length() == 0) {
            accessToken = null;
        }
        return accessToken;
    }

    public void setPhotoFilePath(String photoFilePath) {
        SharedPreferences.Editor edit = prefs.edit();
        this.photoFilePath = photoFilePath;
        edit.putString("photo_file_path", this.photoFilePath);
        edit.apply();
    }

    /**
     * With a token the id is the MD5 of the token and is not stored; without one a random id is
     * made once and stored under "userUId". It is "a" plus whole seconds plus Math.random()
     * formatted with %f, dot replaced by "b": 1000 s + 0.25 gives "a1000.250000", then
     * "a1000b250000". The stored id is ignored while a token exists.
     */
    public String getUserUId() {
        String res = prefs.getString("userUId", null);
        if (accessToken != null) {
            res = md5(accessToken);
        } else {
            if (res == null) {
                res = String.format("a%f", System.currentTimeMillis() / 1000 + Math.random());
                res = res.replace(".", "b");
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("userUId", res);
                edit.apply();
            }
        }
        return res;
    }

    public void setEfbId(String efbId) {
        SharedPreferences.Editor edit = prefs.edit();
        this.efbId = efbId;
        edit.putString("efbId", this.efbId);
        edit.apply();
    }

    public String getUsername() {
        if (username == null) {
            return "";
        }
        return username;
    }

    public void setEfbName(String efbName) {
        SharedPreferences.Editor edit = prefs.edit();
        this.efbName = efbName;
        edit.putString("efbName", this.efbName);
        edit.apply();

    }

    public String getDisplayName() {
        if (displayName == null) {
            return "";
        }
        return displayName;
    }

    /**
     * Null and "0" both come back as "", matching hasEfbId.
     */
    public String getEfbId() {
        if (efbId != null && !efbId.equals("0")) {
            return efbId;
        }
        return "";
    }


    /**
     * Replaces a null name with "" in memory, so this never returns null.
     */
    public String getEfbName() {
        if (efbName == null) {
            efbName = "";
        }
        return efbName;
    }

    public boolean hasEfbId() {
        return efbId != null && !efbId.equals("0");
    }

    public String getDefaultKey() {
        return defaultKey;
    }

    public boolean isStaffAccount() {
        return staffAccount;
    }

    /** Whether the last login(uri) took the address: the login callback or one with a token. */
    public boolean isUrlHandled() {
        return urlHandled;
    }

    /** The save right for planned routes. */
    public boolean canSaveRoutes() {
        return isStaffAccount();
    }

    public interface LoginCallback {
        void onLoggedIn();
    }

}
