/*
 * Takes a file that another app asks to view, copies it into the import folder and opens it in
 * TrackViewActivity. onCreate accepts only ACTION_VIEW with a content or file scheme; it gets a
 * file name, copies the stream with copyStreamToFile and, on success, starts the viewer for result
 * 9234. onActivityResult finishes this activity when the viewer returns. Every other path,
 * including a failed copy or an http link, finishes at once.
 */
package com.welnovel.canua.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovel.canua.helpers.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class OpenGPXfile extends AppCompatActivity {

    /**
     * Returns the provider's display name from the first row, or null when the query gives no
     * cursor or has no name column.
     */
    private String getDisplayName(final ContentResolver resolver, final Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        String name = null;
        if (cursor != null) {
            // Moves to the first row (and probably only row) in the resulting cursor.
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                name = cursor.getString(nameIndex);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then closes both streams. Any exception
     * is logged and gives false, so the caller can tell a partial or empty copy from a full one.
     * The target file exists as soon as the output stream opens.
     */
    private boolean copyStreamToFile(InputStream inputStream, final String copyPath) {

        File copyFile = new File(copyPath);
        try (InputStream input = inputStream; OutputStream outputStream = new FileOutputStream(copyFile)) {
            byte[] buffer = new byte[1024];
            int length;

            while ((length = input.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return true;
         } catch (Exception e) {
            Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage());
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Finishes whatever result code the viewer returned, so this activity stays open only
        // while the viewer is open.
        if (requestCode == 9234) {
            finish();
        }

    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String  file = null;
        Intent  intent = getIntent();
        String  action = intent.getAction();
        Bundle  extras = intent.getExtras();

        // Any other action skips both branches and leaves file null, so the activity finishes
        // below.
        if(action.compareTo(Intent.ACTION_VIEW)==0)
        {
            String  scheme = intent.getScheme();
            ContentResolver resolver = getContentResolver();

            if(scheme.compareTo(ContentResolver.SCHEME_CONTENT)==0)
            {
                Uri uri = intent.getData();
                String name = getDisplayName(resolver, uri);
                // Keep only the last path part so the copy stays in the import folder
                if (name != null) {
                    name = new File(name).getName();
                }

                Log.v("tag" , "Content intent detected: "+action+" : "+intent.getDataString()+" : "+intent.getType()+" : "+name);

                InputStream  inputStream = null;
                // If opening fails, inputStream stays null; the read inside copyStreamToFile then
                // throws, is caught and returns false, so file becomes null and the activity
                // finishes.
                try {
                    inputStream = resolver.openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // The folder is created first, since FileOutputStream does not create missing
                // parent directories.
                new File(StoragePaths.getImportPath()).mkdirs();
                file = StoragePaths.getImportPath() + "/" + name;
                if (!copyStreamToFile(inputStream, file)) {
                    file = null;
                }
            }
            else if(scheme.compareTo(ContentResolver.SCHEME_FILE)==0)
            {
                Uri uri = intent.getData();
                // For file URIs the name comes from the last path segment instead of a provider
                // query.
                String name = uri.getLastPathSegment();
                // Keep only the last path part so the copy stays in the import folder
                if (name != null) {
                    name = new File(name).getName();
                }

                Log.v("tag", "File intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);

                InputStream  inputStream = null;
                try {
                    inputStream = resolver.openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                new File(StoragePaths.getImportPath()).mkdirs();
                file = StoragePaths.getImportPath() + "/" + name;
                if (!copyStreamToFile(inputStream, file)) {
                    file = null;
                }
            }
            else if(scheme.compareTo("http")==0)
            {
                // http links are not downloaded; the activity just closes.
                finish();
                return;
            }
        }

        // file is set when the copy was made in full.
        if (file != null ) {
            Intent  viewIntent = new Intent(this, TrackViewActivity.class);
            viewIntent.putExtra("GPXFile", file);
            // Started for a result so onActivityResult can close this activity when the viewer
            // returns.
            startActivityForResult(viewIntent, 9234);
        } else {
            finish();
        }

    }
}
