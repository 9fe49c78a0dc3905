package ai.brilevik.home.app.utils;

import android.graphics.Bitmap;

/**
 * Each inherited short-named method is overridden to forward to a named final method. That method
 * calls the superclass version and casts the result, so chained calls keep the AppRequestOptions
 * type.
 */
public final class AppRequestOptions extends com.bumptech.glide.f.e implements Cloneable {

    @Override
    public com.bumptech.glide.f.e b(float multiplier) {
        return sizeMultiplier(multiplier);
    }

    @Override
    public com.bumptech.glide.f.e d(boolean flag) {
        return skipMemoryCache(flag);
    }

    @Override
    public com.bumptech.glide.f.e b(com.bumptech.glide.load.b.i diskCacheStrategy) {
        return diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public com.bumptech.glide.f.e b(com.bumptech.glide.i priority) {
        return priority(priority);
    }

    @Override
    public com.bumptech.glide.f.e d(int resourceId) {
        return errorResource(resourceId);
    }

    @Override
    public com.bumptech.glide.f.e c(int resourceId) {
        return placeholderResource(resourceId);
    }

    @Override
    public com.bumptech.glide.f.e c(boolean flag) {
        return dontAnimate(flag);
    }

    @Override
    public com.bumptech.glide.f.e b(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public com.bumptech.glide.f.e b(com.bumptech.glide.load.g transformation) {
        return transform(transformation);
    }

    @Override
    public com.bumptech.glide.f.e n() {
        return copyOptions();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyOptions();
    }

    @Override
    public <T> com.bumptech.glide.f.e b(com.bumptech.glide.load.h<T> option, T value) {
        return setOption(option, value);
    }

    @Override
    public com.bumptech.glide.f.e b(Class resourceClass) {
        return resourceClass(resourceClass);
    }

    @Override
    public com.bumptech.glide.f.e b(com.bumptech.glide.load.d.a.j strategy) {
        return downsample(strategy);
    }

    @Override
    public com.bumptech.glide.f.e m() {
        return fitCenter();
    }

    @Override
    public com.bumptech.glide.f.e l() {
        return centerInside();
    }

    @Override
    public com.bumptech.glide.f.e k() {
        return centerCrop();
    }

    @Override
    public com.bumptech.glide.f.e j() {
        return optionalCenterCrop();
    }

    @Override
    public com.bumptech.glide.f.e b(com.bumptech.glide.load.l transformation) {
        return bitmapTransform(transformation);
    }

    @Override
    public com.bumptech.glide.f.e b(com.bumptech.glide.f.e options) {
        return applyOptions(options);
    }

    @Override
    public com.bumptech.glide.f.e i() {
        return skipTransform();
    }

    @Override
    public com.bumptech.glide.f.e h() {
        return skipAnimation();
    }

    /**
     * The named methods must call super, not the overrides above. Otherwise each pair would call
     * the other forever.
     */
    public final AppRequestOptions sizeMultiplier(float multiplier) {
        // The cast throws ClassCastException if the superclass returns an object that is not an
        // AppRequestOptions.
        return (AppRequestOptions) super.b(multiplier);
    }

    public final AppRequestOptions skipMemoryCache(boolean flag) {
        return (AppRequestOptions) super.d(flag);
    }

    public final AppRequestOptions diskCacheStrategy(com.bumptech.glide.load.b.i diskCacheStrategy) {
        return (AppRequestOptions) super.b(diskCacheStrategy);
    }

    public final AppRequestOptions priority(com.bumptech.glide.i priority) {
        return (AppRequestOptions) super.b(priority);
    }

    public final AppRequestOptions errorResource(int resourceId) {
        return (AppRequestOptions) super.d(resourceId);
    }

    public final AppRequestOptions placeholderResource(int resourceId) {
        return (AppRequestOptions) super.c(resourceId);
    }

    public final AppRequestOptions dontAnimate(boolean flag) {
        return (AppRequestOptions) super.c(flag);
    }

    public final AppRequestOptions overrideSize(int width, int height) {
        return (AppRequestOptions) super.b(width, height);
    }

    public final AppRequestOptions transform(com.bumptech.glide.load.g transformation) {
        return (AppRequestOptions) super.b(transformation);
    }

    public final AppRequestOptions copyOptions() {
        return (AppRequestOptions) super.n();
    }

    public final <T> AppRequestOptions setOption(com.bumptech.glide.load.h<T> option, T value) {
        return (AppRequestOptions) super.b(option, value);
    }

    public final AppRequestOptions resourceClass(Class<?> resourceClass) {
        return (AppRequestOptions) super.b(resourceClass);
    }

    public final AppRequestOptions downsample(com.bumptech.glide.load.d.a.j strategy) {
        return (AppRequestOptions) super.b(strategy);
    }

    public final AppRequestOptions fitCenter() {
        return (AppRequestOptions) super.m();
    }

    public final AppRequestOptions centerInside() {
        return (AppRequestOptions) super.l();
    }

    public final AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.k();
    }

    public final AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.j();
    }

    /**
     * Takes load.l<Bitmap>. The override b(load.l) above passes a raw type here without a check.
     */
    public final AppRequestOptions bitmapTransform(com.bumptech.glide.load.l<Bitmap> transformation) {
        return (AppRequestOptions) super.b(transformation);
    }

    /**
     * AppRequestBuilder and AppRequestManager use this on a fresh instance to copy in options of
     * another class.
     */
    public final AppRequestOptions applyOptions(com.bumptech.glide.f.e options) {
        return (AppRequestOptions) super.b(options);
    }

    public final AppRequestOptions skipTransform() {
        return (AppRequestOptions) super.i();
    }

    public final AppRequestOptions skipAnimation() {
        return (AppRequestOptions) super.h();
    }
}
