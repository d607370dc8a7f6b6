/*
 * Launches whichever activity the manifest marks as launcher, runs the main looper for
 * launch.seconds of its clock, prints the title and an indented view tree, and under native
 * graphics draws the decor view into a PNG. The activity is paused, stopped and destroyed on both
 * paths.
 */
package com.miviren.live.football.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miviren.live.football.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Not a unit test (surefire's default includes do not match its name): {@link RunApp#main} runs it
 * with JUnitCore to launch the app's LAUNCHER activity, as declared in AndroidManifest.xml, under
 * Robolectric, print its view tree and (with the native graphics RunApp turns on where Robolectric's
 * native runtime exists) save a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            // Without a launch intent there is no component to start.
            throw new IllegalStateException("no LAUNCHER activity in the manifest of " + context.getPackageName());
        }
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("launching " + cls.getName());

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        // Defaults to 1 second when the property is unset or not a number.
        long seconds = Long.getLong("launch.seconds", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));

        System.out.println("title: " + activity.getTitle());
        dump(activity.getWindow().getDecorView(), "");

        // Legacy graphics cannot render views into a bitmap, so the run ends after the tree dump.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("no screenshot: legacy graphics (no Robolectric native runtime here)");
            controller.pause().stop().destroy();
            return;
        }
        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; createBitmap throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // launch.screenshot overrides the default path, which is target/launch/ plus the
        // activity's simple name.
        File png = new File(System.getProperty("launch.screenshot", "target/launch/" + cls.getSimpleName() + ".png"));
        // The absolute form always has a parent, even for a bare file name.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());

        controller.pause().stop().destroy();
    }

    private static void dump(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // Prints the id's resource entry name when one exists.
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException ignored) {
                // Falls back to the raw id in hex when no entry name can be found.
                id = " #0x" + Integer.toHexString(v.getId());
            }
        }
        // Applies to TextView subclasses too, such as buttons and edit fields.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getName() + id + text
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Each level of depth indents by two more spaces.
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
