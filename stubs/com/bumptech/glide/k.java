/*
 * Stands in for Glide's RequestBuilder: holds what to load and how; into(ImageView) shows the
 * placeholder, fetches the URL on Glide's threads and shows the decoded picture on the main
 * thread in the requested fit or crop, or the error drawable when the load fails.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.f.e;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class k<TranscodeType> implements Cloneable {

    protected e b;
    private final e_2 glide;
    private Object model;

    protected k(e_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        this.glide = glide;
        b = requestManager.defaults.n();
    }

    /** apply(RequestOptions). */
    public k<TranscodeType> b(e options) {
        b = d().b(options);
        return this;
    }

    /** load(Object). */
    public k<TranscodeType> b(Object model) {
        this.model = model;
        return this;
    }

    /** load(String). */
    public k<TranscodeType> b(String url) {
        model = url;
        return this;
    }

    /** clone(). */
    @SuppressWarnings("unchecked")
    public k<TranscodeType> c() {
        try {
            k<TranscodeType> copy = (k<TranscodeType>) super.clone();
            copy.b = b.n();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    /** getMutableOptions(). */
    protected e d() {
        return b;
    }

    /** into(ImageView). */
    public void a(final ImageView view) {
        final Object error = b.setting("error");
        final ImageView.ScaleType scaleType = (ImageView.ScaleType) b.setting("scaleType");
        final String url = String.valueOf(model);
        show(view, b.setting("placeholder"));
        // The view shows only the answer of the latest request made for it (list rows are reused).
        view.setTag(this);
        glide.executor.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException ex) {
                Log.w("Glide", "Load failed for " + url + ": " + ex);
            }
            final Bitmap result = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (view.getTag() != this) {
                    return;
                }
                if (result != null) {
                    // The fit or crop applies as the image is set, whatever the view was given meanwhile.
                    if (scaleType != null) {
                        view.setScaleType(scaleType);
                    }
                    view.setImageBitmap(result);
                } else {
                    show(view, error);
                }
            });
        });
    }

    private static void show(ImageView view, Object resourceId) {
        if (resourceId == null) {
            view.setImageDrawable(null);
        } else {
            view.setImageResource((Integer) resourceId);
        }
    }
}
