/*
 * Gson and Parcelable model for a server reply that holds an Integer result, a text response and a
 * nested PersonDetails under userProfileUser. Writing to and reading from the parcel use the same
 * three-field order.
 */
package com.welnovel.canua.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RawResponse implements Parcelable, Serializable
{

    /**
     * Numeric status from the server; its values are not interpreted in this class.
     */
    @SerializedName("result")
    @Expose
    private Integer result;

    @SerializedName("userProfileUser")
    @Expose
    private PersonDetails userProfileUser;

    @SerializedName("response")
    @Expose
    private String response;

    public RawResponse() {
    }

    protected RawResponse(Parcel in) {
        result = (Integer) in.readValue(Integer.class.getClassLoader());
        // The nested PersonDetails goes through readValue, which uses that class's loader to
        // rebuild it; a null userProfileUser comes back as null.
        userProfileUser = (PersonDetails) in.readValue(PersonDetails.class.getClassLoader());
        response = (String) in.readValue(String.class.getClassLoader());
    }

    public static final Creator<RawResponse> CREATOR = new Creator<RawResponse>() {
        @Override
        public RawResponse createFromParcel(Parcel in) {
            return new RawResponse(in);
        }

        @Override
        public RawResponse[] newArray(int size) {
            return new RawResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(result);
        dest.writeValue(userProfileUser);
        dest.writeValue(response);
    }
}
