package ai.brilevik.home.app;

import ai.brilevik.home.standin.StandInServer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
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
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = packages.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String link = System.getProperty("link");
        if (link != null) {
            // a link the app is opened for, as a browser hands it on: the manifest picks the activity
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            ActivityInfo target = packages.resolveActivity(launch, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
            launch.setClassName(target.packageName, target.name);
        }
        Activity screen = start(launch);
        Intent next;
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
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String text = shownText(screen);
        try (FileOutputStream out = new FileOutputStream("target/screen.txt")) {
            out.write(text.getBytes("UTF-8"));
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (target/screen.png)\n" + text);
    }
}
