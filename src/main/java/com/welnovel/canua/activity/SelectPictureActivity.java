/*
 * Runs as an invisible go-between. On first creation it asks the system for any image. When the
 * picker answers, it copies the chosen content into the pictures folder under a name taken from
 * the content provider and reports the copy's file Uri as its result. It then finishes whether or
 * not anything was copied.
 */
package com.welnovel.canua.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lets the user pick an image and copies it into the folder where the camera puts the tour's
 * photos (Documents/Canua/Canua Pictures), then finishes.
 */
public class SelectPictureActivity extends AppCompatActivity {

    private static final int PICK_IMAGE = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a configuration change the picker is already open and its
        // answer still reaches the recreated activity, so asking again would open a second picker.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no Uri, skips the copy, and the activity
        // finishes with the default RESULT_CANCELED.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    "Canua/Canua Pictures");
            File target = new File(folder, displayName(data.getData()));
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                // Commons IO creates missing parent folders for the target and overwrites a file
                // of the same name.
                FileUtils.copyInputStreamToFile(in, target);
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(target)));
            } catch (Exception e) {
                Log.e("SelectPicture", "copying the picture failed: " + e);
            }
        }
        finish();
    }

    /**
     * Asks the provider for DISPLAY_NAME and keeps only its last path part, so "a/b.png" becomes
     * "b.png". Without a provider name it uses the Uri's last segment if that contains a dot, else
     * "IMG_" plus the current time as yyyyMMdd_HHmmss plus ".jpg".
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return new File(cursor.getString(0)).getName();
            }
        } catch (Exception e) {
            Log.w("SelectPicture", "no display name: " + e);
        }
        String last = uri.getLastPathSegment();
        return last != null && last.contains(".") ? new File(last).getName()
                : "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
    }
}
