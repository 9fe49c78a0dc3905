/*
 * Stands in for Glide's RequestOptions: each option records its setting here and returns this
 * object; the request builder's into() acts on the placeholder, the error drawable and the scale
 * type. c(boolean) and b(load.g) keep the short names the app overrides them by.
 */
package com.bumptech.glide.request;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import java.util.HashMap;

public class RequestOptions implements Cloneable {

    private HashMap<Object, Object> settings = new HashMap<>();

    private RequestOptions record(Object name, Object value) {
        settings.put(name, value);
        return this;
    }

    /** The recorded value of one setting, or null. */
    public final Object setting(String name) {
        return settings.get(name);
    }

    public RequestOptions sizeMultiplier(float multiplier) {
        return record("sizeMultiplier", multiplier);
    }

    public RequestOptions skipMemoryCache(boolean flag) {
        return record("skipMemoryCache", flag);
    }

    public RequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return record("diskCacheStrategy", diskCacheStrategy);
    }

    public RequestOptions priority(Priority priority) {
        return record("priority", priority);
    }

    public RequestOptions error(int resourceId) {
        return record("error", resourceId);
    }

    public RequestOptions placeholder(int resourceId) {
        return record("placeholder", resourceId);
    }

    public RequestOptions c(boolean flag) {
        return record("dontAnimate", flag);
    }

    /**
     * Recorded but never read; Glide decodes to this size.
     */
    public RequestOptions override(int width, int height) {
        return record("size", new int[] {width, height});
    }

    public RequestOptions b(com.bumptech.glide.load.g transformation) {
        return record("transform", transformation);
    }

    @Override
    public RequestOptions clone() {
        try {
            RequestOptions copy = (RequestOptions) super.clone();
            copy.settings = new HashMap<>(settings);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    public <T> RequestOptions set(Option<T> option, T value) {
        return record(option, value);
    }

    public RequestOptions decode(Class<?> resourceClass) {
        return record("resourceClass", resourceClass);
    }

    public RequestOptions downsample(DownsampleStrategy strategy) {
        return record("downsample", strategy);
    }

    /**
     * Sets the view's scale type when the image arrives; Glide transforms the bitmap's pixels
     * instead.
     */
    public RequestOptions fitCenter() {
        return record("scaleType", ScaleType.FIT_CENTER);
    }

    public RequestOptions centerInside() {
        return record("scaleType", ScaleType.CENTER_INSIDE);
    }

    public RequestOptions centerCrop() {
        return record("scaleType", ScaleType.CENTER_CROP);
    }

    public RequestOptions optionalCenterCrop() {
        return record("scaleType", ScaleType.CENTER_CROP);
    }

    public RequestOptions transform(Transformation<Bitmap> transformation) {
        return record("transform", transformation);
    }

    /** Takes over the other options' settings. */
    public RequestOptions apply(RequestOptions options) {
        settings.putAll(options.settings);
        return this;
    }

    /**
     * Clears only the transform entry, so a recorded scale type still applies; Glide's
     * dontTransform also drops centerCrop and the like.
     */
    public RequestOptions dontTransform() {
        return record("transform", null);
    }

    public RequestOptions dontAnimate() {
        return record("dontAnimate", true);
    }
}
