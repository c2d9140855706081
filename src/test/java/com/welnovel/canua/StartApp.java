package com.welnovel.canua;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnovel.canua.stub.RiverServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, as Android does it, under Robolectric: starts the stand-in server, points the app at
 * it, lets Robolectric create the application and start the launcher activity of the manifest,
 * then prints the texts on the screen and writes target/screenshots/start.png.
 * Run it alone with: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        RiverServer server = RiverServer.start();
        System.setProperty("server", server.url());
        try {
            Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
            assertNotNull("no launcher activity in the manifest", launcher);
            Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, launcher).setup().visible().get();
            for (int i = 0; i < 20; i++) {   // a second for the images and answers on their way
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + cls.getSimpleName());
            printTexts(root);
            File file = new File("target/screenshots/start.png");
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            System.clearProperty("server");
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
