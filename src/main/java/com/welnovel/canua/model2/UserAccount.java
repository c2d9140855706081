/*
 * Account model that Gson reads from username, userID and a raw array of RawResponse entries, and
 * that Android passes between components as a Parcelable. Only the name and the id have getters.
 */
package com.welnovel.canua.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserAccount implements Parcelable, Serializable
{


    @SerializedName("username")
    @Expose
    private String username;

    @SerializedName("userID")
    @Expose
    private String userId;

    @SerializedName("raw")
    @Expose
    private List<RawResponse> raw = null;

    public UserAccount() {
    }

    public String getUsername() {
        return username;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Reads in the same order writeToParcel writes. raw is created as an empty list before
     * readList fills it, so a rebuilt account always has a non-null raw list, while a freshly
     * constructed one starts with null.
     */
    protected UserAccount(Parcel in) {
        username = (String) in.readValue((String.class.getClassLoader()));
        userId = (String) in.readValue(String.class.getClassLoader());
        raw = new ArrayList<>();
        in.readList(raw, (RawResponse.class.getClassLoader()));
    }

    public static final Creator<UserAccount> CREATOR = new Creator<UserAccount>() {
        @Override
        public UserAccount createFromParcel(Parcel in) {
            return new UserAccount(in);
        }

        @Override
        public UserAccount[] newArray(int size) {
            return new UserAccount[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(username);
        dest.writeValue(userId);
        dest.writeList(raw);
    }
}
