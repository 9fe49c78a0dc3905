/*
 * Extends Glide's RequestOptions so that each option call used here returns AppRequestOptions
 * instead of the base type, which keeps chained calls typed. AppRequestManager and
 * AppRequestBuilder turn plain options into this class by calling apply on a new instance. Each
 * cast relies on the superclass method returning an object whose runtime class is still
 * AppRequestOptions, either this object or a copy of it.
 */
package ai.brilevik.home.app.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Each inherited option is overridden by a final method that calls the superclass version and
 * casts the result, so chained calls keep the AppRequestOptions type. The two options still under
 * short names, c(boolean) and b(load.g), forward to named final methods instead.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {

    /**
     * The declared return type stays RequestOptions, as in the superclass, yet the object returned
     * comes from dontAnimate(boolean).
     */
    @Override
    public RequestOptions c(boolean flag) {
        return dontAnimate(flag);
    }

    /**
     * Same arrangement as c: the base-typed entry point forwards to the typed transform.
     */
    @Override
    public RequestOptions b(com.bumptech.glide.load.g transformation) {
        return transform(transformation);
    }

    @Override
    public final AppRequestOptions sizeMultiplier(float multiplier) {
        return (AppRequestOptions) super.sizeMultiplier(multiplier);
    }

    @Override
    public final AppRequestOptions skipMemoryCache(boolean flag) {
        return (AppRequestOptions) super.skipMemoryCache(flag);
    }

    @Override
    public final AppRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public final AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @Override
    public final AppRequestOptions error(int resourceId) {
        return (AppRequestOptions) super.error(resourceId);
    }

    @Override
    public final AppRequestOptions placeholder(int resourceId) {
        return (AppRequestOptions) super.placeholder(resourceId);
    }

    /**
     * This and transform(load.g) must call super, not the overrides above. Otherwise each pair
     * would call the other forever.
     */
    public final AppRequestOptions dontAnimate(boolean flag) {
        return (AppRequestOptions) super.c(flag);
    }

    @Override
    public final AppRequestOptions override(int width, int height) {
        return (AppRequestOptions) super.override(width, height);
    }

    public final AppRequestOptions transform(com.bumptech.glide.load.g transformation) {
        return (AppRequestOptions) super.b(transformation);
    }

    /**
     * The cast holds only while the superclass copy keeps the runtime class.
     */
    @Override
    public final AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    /**
     * T ties the value to the option's type, so an Option<Boolean> accepts only a Boolean.
     */
    @Override
    public final <T> AppRequestOptions set(Option<T> option, T value) {
        return (AppRequestOptions) super.set(option, value);
    }

    @Override
    public final AppRequestOptions decode(Class<?> resourceClass) {
        return (AppRequestOptions) super.decode(resourceClass);
    }

    @Override
    public final AppRequestOptions downsample(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }

    @Override
    public final AppRequestOptions fitCenter() {
        return (AppRequestOptions) super.fitCenter();
    }

    @Override
    public final AppRequestOptions centerInside() {
        return (AppRequestOptions) super.centerInside();
    }

    @Override
    public final AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.centerCrop();
    }

    @Override
    public final AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public final AppRequestOptions transform(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    /**
     * Merges the given options into this object; the "new AppRequestOptions().apply(x)" calls in
     * the manager and builder use it to copy plain options into this class.
     */
    @Override
    public final AppRequestOptions apply(RequestOptions options) {
        return (AppRequestOptions) super.apply(options);
    }

    @Override
    public final AppRequestOptions dontTransform() {
        return (AppRequestOptions) super.dontTransform();
    }

    /**
     * The no-argument form calls the superclass dontAnimate directly, unlike dontAnimate(boolean),
     * which goes through super.c.
     */
    @Override
    public final AppRequestOptions dontAnimate() {
        return (AppRequestOptions) super.dontAnimate();
    }
}
