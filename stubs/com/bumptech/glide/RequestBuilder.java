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

import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RequestBuilder<TranscodeType> implements Cloneable {

    protected RequestOptions requestOptions;
    private final Glide glide;
    private Object model;

    protected RequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        this.glide = glide;
        requestOptions = requestManager.defaults.clone();
    }

    public RequestBuilder<TranscodeType> apply(RequestOptions options) {
        requestOptions = getMutableOptions().apply(options);
        return this;
    }

    public RequestBuilder<TranscodeType> load(Object model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<TranscodeType> load(String url) {
        model = url;
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public RequestBuilder<TranscodeType> clone() {
        try {
            RequestBuilder<TranscodeType> copy = (RequestBuilder<TranscodeType>) super.clone();
            copy.requestOptions = requestOptions.clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    protected RequestOptions getMutableOptions() {
        return requestOptions;
    }

    /**
     * Glide asserts the main thread and returns a target; this stub does neither and always shows
     * a Bitmap, whatever the transcode type.
     */
    public void into(final ImageView view) {
        final Object error = requestOptions.setting("error");
        final ImageView.ScaleType scaleType = (ImageView.ScaleType) requestOptions.setting("scaleType");
        // A null model becomes the text "null", fails as a URL and shows the error drawable; Glide
        // never loads a null model.
        final String url = String.valueOf(model);
        show(view, requestOptions.setting("placeholder"));
        // The view shows only the answer of the latest request made for it (list rows are reused).
        view.setTag(this);
        glide.executor.execute(() -> {
            Bitmap bitmap = null;
            // Each call fetches afresh at full size, with no memory or disk cache and no
            // downsampling to the view as Glide does.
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
