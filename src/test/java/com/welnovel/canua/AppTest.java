package com.welnovel.canua;

import com.welnovel.canua.app.TCCApplication;
import com.welnovel.canua.cache.MapItemsCache;
import com.welnovel.canua.cache.PersistentCache;
import com.welnovel.canua.model.ApiClient;
import com.welnovel.canua.model.SharedPrefs;
import com.welnovel.canua.model.UserProfile;

import android.os.Environment;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

/**
 * Base of the app's tests. Robolectric makes a new application for every test, but the app's
 * singletons are static and would keep the last test's database and preferences: they are
 * cleared after each test, as a new process would have them, and so are the folders that
 * FileProvider keeps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** As on a phone, the public Documents folder lies inside the external storage root. */
    @Before
    public void externalStorageAsOnAPhone() {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
    }

    protected static TCCApplication app() {
        return TCCApplication.getInstance();
    }

    @After
    public void clearSingletons() throws Exception {
        for (Class<?> cls : new Class<?>[]{PersistentCache.class, SharedPrefs.class, UserProfile.class,
                MapItemsCache.class, ApiClient.class}) {
            Field field = cls.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider keeps the folders of the first app it served; a new process starts without
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }
}
