/*
 * Person record that Gson fills from JSON keys such as userID, firstname and eMail, and that can
 * also travel between Android components as a Parcelable. writeToParcel writes the eleven fields
 * with Parcel.writeValue, and the protected constructor reads them back in the same order. Because
 * writeValue tags each value, including null, each read pairs with its write and null fields
 * survive the round trip. No accessors are declared, so the fields are filled by Gson or by the
 * parcel constructor.
 */
package com.welnovel.canua.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PersonDetails implements Parcelable, Serializable
{

    @SerializedName("userID")
    @Expose
    private Integer userId;

    @SerializedName("firstname")
    @Expose
    private String firstName;

    @SerializedName("lastname")
    @Expose
    private String lastName;

    @SerializedName("gender")
    @Expose
    private Integer gender;

    @SerializedName("eMail")
    @Expose
    private String eMail;

    @SerializedName("phonenumber")
    @Expose
    private String phoneNumber;

    @SerializedName("mobilnumber")
    @Expose
    private String mobileNumber;

    @SerializedName("street")
    @Expose
    private String street;

    @SerializedName("zipcode")
    @Expose
    private String zipCode;

    @SerializedName("city")
    @Expose
    private String city;

    /**
     * Kept as the string received; no date parsing is done in this class.
     */
    @SerializedName("dateOfBirth")
    @Expose
    private String dateOfBirth;

    public PersonDetails() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. Adding a field means adding
     * it at the same position in both methods, or every later value is read into the wrong field
     * and its cast fails.
     */
    protected PersonDetails(Parcel in) {
        userId = (Integer) in.readValue(Integer.class.getClassLoader());
        firstName = (String) in.readValue(String.class.getClassLoader());
        lastName = (String) in.readValue(String.class.getClassLoader());
        gender = (Integer) in.readValue(Integer.class.getClassLoader());
        eMail = (String) in.readValue(String.class.getClassLoader());
        phoneNumber = (String) in.readValue(String.class.getClassLoader());
        mobileNumber = (String) in.readValue(String.class.getClassLoader());
        street = (String) in.readValue(String.class.getClassLoader());
        zipCode = (String) in.readValue(String.class.getClassLoader());
        city = (String) in.readValue(String.class.getClassLoader());
        dateOfBirth = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * Lets Android rebuild instances and arrays from a parcel; single objects are built by
     * delegating to the protected constructor.
     */
    public static final Creator<PersonDetails> CREATOR = new Creator<PersonDetails>() {
        @Override
        public PersonDetails createFromParcel(Parcel in) {
            return new PersonDetails(in);
        }

        @Override
        public PersonDetails[] newArray(int size) {
            return new PersonDetails[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(userId);
        dest.writeValue(firstName);
        dest.writeValue(lastName);
        dest.writeValue(gender);
        dest.writeValue(eMail);
        dest.writeValue(phoneNumber);
        dest.writeValue(mobileNumber);
        dest.writeValue(street);
        dest.writeValue(zipCode);
        dest.writeValue(city);
        dest.writeValue(dateOfBirth);
    }
}
