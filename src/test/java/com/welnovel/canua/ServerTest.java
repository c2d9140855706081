package com.welnovel.canua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.welnovel.canua.stub.RiverServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

/** A test against the stand-in river server, which the "server" setting points the app at. */
public abstract class ServerTest extends AppTest {

    protected static RiverServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RiverServer.start();
        System.setProperty("server", server.url());
    }

    /**
     * The map screens refresh their overlays from timers that outlive a test: their last
     * refresh runs on the main looper, with its server answers, here for a second, against this
     * test's files, not in the next test.
     */
    @After
    public void settleMaps() throws Exception {
        Thread.sleep(600);
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() >= end);
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("server");
        server.stop();
    }

    /** Starts the screen as Android does and shows it. */
    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Signs in on the stand-in's page as a browser would; the app's tourapp-login:// callback. */
    protected static String signIn(String username) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(server.url() + "/login/email?username="
                + URLEncoder.encode(username, "UTF-8")).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return page.getHeaderField("Location");
    }

    /** Runs the main looper (its clock with the wall clock), where the app's network answers arrive, until done is true. */
    protected static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
