/*
 * Returns a cached last position without asking for a new fix: the fused provider's last location
 * when a GoogleApiClient is given, otherwise the newer of the GPS and network cached fixes. If
 * neither location permission is granted, it starts a permission request and returns null, so
 * callers must handle null and try again after the permission result.
 */
package com.welnovel.canua.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationHelper {

    public static Location getBestLocation(Context context, GoogleApiClient googleApiClient) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Location myLocation = null;
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //Show a dialog asking the user to allow the application to access the location
            ActivityCompat.requestPermissions((AppCompatActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 666);
            return null;
        }

        if (null != googleApiClient) {
            myLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } else {

            // The provider name only acts as a gate: if no enabled provider meets the criteria the
            // result stays null, otherwise both the GPS and network caches are read directly.
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                Location locGPS = null;
                Location locNet = null;

                //try to get LastKnownLocation
                locGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                locNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (locGPS != null && locNet != null) {
                    // On equal timestamps the GPS fix wins; when only one provider has a cached
                    // fix, that fix is used.
                    if (locNet.getTime() > locGPS.getTime()) {
                        // network fix is newer
                        myLocation = locNet;
                    } else {
                        // GPS fix is at least as new
                        myLocation = locGPS;
                    }
                } else {
                    if (null != locGPS) {
                        myLocation = locGPS;
                    } else if (null != locNet) {
                        myLocation = locNet;
                    }
                }
            }
        }
        return myLocation;
    }
}
