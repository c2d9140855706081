/*
 * Checks UserProfile sign-in from the app's login callback URL. login marks the URL as handled and
 * stores the token at once, but calls back only after the profile has arrived. logout clears the
 * token and the id. A staff address may save routes. A URL that is not the login callback is not
 * handled.
 */
package com.welnovel.canua.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.welnovel.canua.ServerTest;

import org.junit.Test;

public class UserProfileTest extends ServerTest {

    @Test
    public void loginFromTheCallbackStoresTheUserAndFetchesTheProfile() throws Exception {
        UserProfile user = UserProfile.sharedInstance();
        final boolean[] loggedIn = new boolean[1];
        Uri callback = Uri.parse(signIn("boris@kanu.example"));
        user.login(callback, () -> loggedIn[0] = true);
        assertTrue(user.isUrlHandled());
        assertTrue(user.hasAccessToken());
        await(() -> loggedIn[0]);
        assertEquals("boris@kanu.example", user.getUsername());
        assertEquals("boris@kanu.example", user.getEfbName());
        assertTrue(user.hasEfbId());
        assertTrue(user.getEfbId().contains("0"));
        assertEquals("an id with a 0 digit is an id", callback.getQueryParameter("efbId"), user.getEfbId());
        // An ordinary address is signed in but may not save routes.
        assertFalse(user.canSaveRoutes());

        user.logout();
        assertFalse(user.hasAccessToken());
        assertNull(user.getAccessToken());
        // After logout the id is the empty string, not null.
        assertEquals("", user.getEfbId());
    }

    @Test
    public void staffLoginMaySaveRoutesAndOtherAddressesAreNotTaken() throws Exception {
        UserProfile user = UserProfile.sharedInstance();
        user.login(Uri.parse(signIn("carla@example.org")), () -> { });
        assertTrue(user.canSaveRoutes());
        // This https URL is not the login callback, so isUrlHandled is false, even right after a
        // handled login. The flag follows the latest call.
        user.login(Uri.parse("https://user.paddle-service.example/login/email"), () -> { });
        assertFalse(user.isUrlHandled());
    }
}
