/*
 * Boots the app from its entry intent, follows up to five activities that each screen starts in
 * turn, then saves the last screen as an image and as text. The server address is printed first,
 * so a run shows where its requests go.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.standin.StandInServer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: runs the app as Android starts it (the application, then the launcher
 * activity of the manifest, or the one it names for the link in the system property "link", then
 * each activity it opens) against the stand-in server, and writes what the screen shows to
 * target/screen.png and target/screen.txt.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + StandInServer.ensureStarted());
        String link = System.getProperty("link");
        // Without the link property, the package's launcher intent is used, which is what a
        // home-screen tap would send.
        Intent launch = link != null ? link(link) : RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = start(launch);
        Intent next;
        // Stops after five hops, when the screen starts nothing, or at an intent that names no
        // component, such as an implicit one meant for another app; once hops reaches five, the
        // assignment in the condition is skipped.
        for (int hops = 0; hops < 5 && (next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() != null; hops++) {
            // the latest started is on top, over those started before it
            shadowOf(screen).clearNextStartedActivities();
            screen = start(next);
        }
        idle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String text = shownText(screen);
        try (FileOutputStream out = new FileOutputStream("target/screen.txt")) {
            out.write(text.getBytes("UTF-8"));
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (target/screen.png)\n" + text);
    }
}
