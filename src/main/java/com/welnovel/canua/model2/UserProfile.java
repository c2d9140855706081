/*
 * Profile model that Gson fills from JSON keys such as _id, displayName, adresse and __v. It nests
 * an efb UserAccount plus TwitterProfile and FacebookProfile objects, and Android can pass it
 * between components as a Parcelable. writeToParcel writes the fields one by one, and the
 * protected constructor reads them back in the same order. The two lists use writeList/readList
 * and everything else uses writeValue/readValue. getEfb is the only accessor.
 */
package com.welnovel.canua.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserProfile implements Parcelable, Serializable
{

    @SerializedName("_id")
    @Expose
    private String mongoId;

    @SerializedName("displayName")
    @Expose
    private String displayName;

    @SerializedName("gender")
    @Expose
    private String gender;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("birthdate")
    @Expose
    private String birthdate;

    @SerializedName("adresse")
    @Expose
    private String address;

    @SerializedName("password")
    @Expose
    private String password;

    @SerializedName("login")
    @Expose
    private String login;

    @SerializedName("__v")
    @Expose
    private Integer version;

    @SerializedName("lastlogin")
    @Expose
    private String lastLogin;

    @SerializedName("files")
    @Expose
    private List<String> files = null;

    /**
     * Elements are untyped Object values, so Gson turns each JSON element into its generic maps,
     * lists, numbers or strings.
     */
    @SerializedName("devices")
    @Expose
    private List<Object> devices = null;

    @SerializedName("efb")
    @Expose
    private UserAccount efb;

    @SerializedName("twitter")
    @Expose
    private TwitterProfile twitter;

    @SerializedName("fb")
    @Expose
    private FacebookProfile facebook;

    public UserProfile() {
    }

    /**
     * The order of reads must stay identical to writeToParcel. Inserting a field in only one of
     * the two methods would shift every later value into the wrong field and break the casts.
     */
    protected UserProfile(Parcel in) {
        mongoId = (String) in.readValue(String.class.getClassLoader());
        displayName = (String) in.readValue(String.class.getClassLoader());
        gender = (String) in.readValue(String.class.getClassLoader());
        email = (String) in.readValue(String.class.getClassLoader());
        birthdate = (String) in.readValue(String.class.getClassLoader());
        address = (String) in.readValue(String.class.getClassLoader());
        password = (String) in.readValue(String.class.getClassLoader());
        login = (String) in.readValue(String.class.getClassLoader());
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        lastLogin = (String) in.readValue(String.class.getClassLoader());
        // files and devices start as null on a new object but are rebuilt here as fresh lists
        // before readList fills them, so a parceled copy never has them null.
        files = new ArrayList<>();
        in.readList(files, (String.class.getClassLoader()));
        devices = new ArrayList<>();
        in.readList(devices, (Object.class.getClassLoader()));
        // readValue rebuilds each nested object using the class loader of its declared type; a
        // null written for efb, twitter or facebook comes back as null.
        efb = (UserAccount) in.readValue(UserAccount.class.getClassLoader());
        twitter = (TwitterProfile) in.readValue(TwitterProfile.class.getClassLoader());
        facebook = (FacebookProfile) in.readValue(FacebookProfile.class.getClassLoader());
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    public UserAccount getEfb() {
        return efb;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mongoId);
        dest.writeValue(displayName);
        dest.writeValue(gender);
        dest.writeValue(email);
        dest.writeValue(birthdate);
        dest.writeValue(address);
        dest.writeValue(password);
        dest.writeValue(login);
        dest.writeValue(version);
        dest.writeValue(lastLogin);
        dest.writeList(files);
        dest.writeList(devices);
        dest.writeValue(efb);
        dest.writeValue(twitter);
        dest.writeValue(facebook);
    }
}
