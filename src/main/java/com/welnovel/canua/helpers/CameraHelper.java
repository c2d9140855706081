/*
 * Runs a photo capture through an external camera app. requestCameraPermission checks for the
 * camera permission or asks for it. startCapture stores the callback, creates a JPEG file in the
 * app's external pictures folder and launches the capture intent with request code 101.
 * onActivityResult, which the host activity must call for that request, then reports the outcome.
 * The callback and photoPath fields are shared between these calls, so onActivityResult only works
 * after startCapture has set them.
 */
package com.welnovel.canua.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraHelper {

    private AppCompatActivity activity;
    private String photoPath;
    private CameraCallback callback;

    public interface CameraCallback {
        void onCancelled();
        void onPictureTaken(Bitmap bitmap, String fileName);
    }

    public CameraHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix is canua_, a timestamp to the second and an underscore; createTempFile
        // inserts a unique number before .jpg, so two captures in the same second still get
        // separate files.
        String imageFileName = "canua_"+ timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file path for the result callback
        photoPath = image.getAbsolutePath();
        return image;
    }

    public void onActivityResult(int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            Bitmap imageBitmap =  null;
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    imageBitmap = (Bitmap) extras.get("data");
                }
            }

            // The bitmap is whatever thumbnail the camera app put in the data extra, and it stays
            // null when the intent or that extra is absent; the full image is expected in the file
            // at photoPath.
            callback.onPictureTaken(imageBitmap, photoPath);
        } else {
            callback.onCancelled();
        }
    }

    public void startCapture(CameraCallback callback) {

        this.callback = callback;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("CameraHelper", "Unable to create picture file. ");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared for this app, or getUriForFile
                // throws; the content URI lets the camera app write into the app's own file.
                Uri photoURI = FileProvider.getUriForFile(activity,
                        "com.welnovel.canua.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                activity.startActivityForResult(takePictureIntent, 101);
            }
        }
    }

    /**
     * Returns true only on API 23 and above when the camera permission is already granted. In
     * every other case it returns false at once: below API 23, after the rationale toast (which
     * makes no request), or after starting an asynchronous request whose answer reaches the
     * activity later.
     */
    public boolean requestCameraPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           int cameraPermissionCheck = activity.checkSelfPermission(android.Manifest.permission.CAMERA);
            if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CAMERA)) {
                    //Show Information about why you need the permission
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "Um Photos aufzunehmen müssen Sie der App die notwendigen Rechte erteilen.", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{
                                    android.Manifest.permission.CAMERA,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            101);
                }
            } else {
                return true;
            }
        }
        return false;
    }
}
