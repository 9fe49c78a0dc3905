/*
 * Shows images in ImageViews from a per-key file cache in the app's private image_cache directory,
 * downloading a missing file first. load builds the cache file path and hands the work to a
 * background task on the shared thread pool. fetch downloads when needed and decodes, and the
 * main-thread callback sets the bitmap only when decoding produced one. A single instance is kept
 * in a static field and built from the application context.
 */
package ai.brilevik.home.app.views.images;

import ai.brilevik.home.app.utils.AppLogger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images off the main thread and keeps each one, under its key, in the app's
 * "image_cache" folder, which logout empties.
 */
public class ImageLoader {
    /**
     * Public and non-final, so it can be reset to null; getInstance then builds a fresh one on its
     * next call.
     */
    public static ImageLoader instance;
    private Context context;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            // The application context lives as long as the process, so the stored instance never
            // keeps the caller's activity alive.
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Shows the cached image stored under key, else fetches url, stores it under key and shows it.
     */
    public void load(final ImageView imageView, String key, final String url) {
        // The key is the file name as given, so two calls with the same key share one file even if
        // their urls differ, and the first download stored is the one shown.
        final File file = new File(context.getDir("image_cache", Context.MODE_PRIVATE), key);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // One load at a time, so a load never reads a file another one is still writing
                synchronized (ImageLoader.class) {
                    return fetch(file, url);
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static Bitmap fetch(File file, String url) {
        try {
            // A file that already exists is taken as complete, and no request is sent for it.
            if (!file.exists()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // The connect wait and the read wait are each capped at five seconds; going past
                // either throws and lands in the catch below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at end of stream, which ends the copy.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            try (InputStream in = new FileInputStream(file)) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            AppLogger.log("Image load failed for " + url + ": " + e.getMessage());
            // Removes a partly written download, so the next load tries the network again instead
            // of decoding the truncated file.
            file.delete();
            return null;
        }
    }
}
