/*
 * Robolectric test that boots the app against a local BackendServer, launches the launcher
 * activity named in the manifest, prints visible texts and hints, and saves the rendered window as
 * a PNG. URLCONEXION is written before the activity is built so the app talks to the local server,
 * and the server is stopped in finally whatever happens.
 */
package com.cylevel.desktop_android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cylevel.desktop_android.utils.AppPreferences;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app under Robolectric (the Android host here) against the backend stand-in,
 * launches the manifest's launcher activity, prints what the screen shows and writes
 * target/screenshot.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        try {
            AppPreferences.getInstance(RuntimeEnvironment.getApplication())
                    .writeString("URLCONEXION", server.url());
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(main, 0);
            // Resolved through the package manager, so whichever activity carries the launcher
            // category is the one started.
            Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup runs create, start and resume; the idle that follows runs work the activity
            // posted to the main looper.
            Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            System.out.println("Backend stand-in: " + server.url());
            System.out.println("Screen: " + launcher.getSimpleName());
            print(root);
            // Width and height are at least 1 because createBitmap rejects a zero size, for
            // example before layout.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path resolved against the working directory, which must already contain
            // target for the stream to open.
            File png = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "";
            String hint = text.getHint() != null ? " (" + text.getHint() + ")" : "";
            // A TextView with neither text nor hint prints nothing; otherwise its text appears in
            // brackets and its hint in parentheses.
            if (!shown.isEmpty() || !hint.isEmpty()) System.out.println("  [" + shown + "]" + hint);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
