package ai.brilevik.home.app.utils;

import android.content.Context;

import com.bumptech.glide.e_2;

/**
 * Uses the same forwarding scheme as AppRequestOptions: short-named overrides call named methods,
 * which call super and cast.
 */
public class AppRequestBuilder<TranscodeType> extends com.bumptech.glide.k<TranscodeType> implements Cloneable {

    @Override
    public com.bumptech.glide.k b(com.bumptech.glide.f.e options) {
        return applyOptions(options);
    }

    @Override
    public com.bumptech.glide.k b(Object object) {
        return loadObject(object);
    }

    @Override
    public com.bumptech.glide.k b(String url) {
        return loadUrl(url);
    }

    @Override
    public com.bumptech.glide.k c() {
        return thumbnail();
    }

    /**
     * AppRequestManager.createBuilder calls this constructor.
     */
    AppRequestBuilder(e_2 glide, com.bumptech.glide.l requestManager,
            Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public AppRequestBuilder<TranscodeType> errorResource(
            int resourceId) {
        // When d() is already an AppRequestOptions it is extended directly. Otherwise a new
        // AppRequestOptions copies b first, so the typed method can be used. Either way the result
        // replaces b.
        if (d() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) d()).errorResource(resourceId);
        } else {
            b = new AppRequestOptions().applyOptions(b).errorResource(resourceId);
        }
        return this;
    }

    /**
     * Shows a particular placeholder resource id while a load is in progress.
     */
    public AppRequestBuilder<TranscodeType> placeholderResource(
            int resourceId) {
        // Same copy-or-extend step as errorResource.
        if (d() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) d()).placeholderResource(resourceId);
        } else {
            b = new AppRequestOptions().applyOptions(b).placeholderResource(resourceId);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> centerCrop() {
        // Same copy-or-extend step as errorResource.
        if (d() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) d()).centerCrop();
        } else {
            b = new AppRequestOptions().applyOptions(b).centerCrop();
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> applyOptions(com.bumptech.glide.f.e options) {
        return (AppRequestBuilder<TranscodeType>) super.b(options);
    }

    public AppRequestBuilder<TranscodeType> loadObject(Object object) {
        return (AppRequestBuilder<TranscodeType>) super.b(object);
    }

    public AppRequestBuilder<TranscodeType> loadUrl(String url) {
        return (AppRequestBuilder<TranscodeType>) super.b(url);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to thumbnail(). No checked exception can escape, because thumbnail declares
        // none.
        return thumbnail();
    }

    public AppRequestBuilder<TranscodeType> thumbnail() {
        return (AppRequestBuilder<TranscodeType>) super.c();
    }
}
