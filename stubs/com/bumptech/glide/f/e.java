/*
 * Stands in for Glide's RequestOptions: each option records its setting here and returns this
 * object; the request builder's into() acts on the placeholder, the error drawable and the scale
 * type.
 */
package com.bumptech.glide.f;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import java.util.HashMap;

public class e implements Cloneable {

    private HashMap<Object, Object> settings = new HashMap<>();

    private e set(Object name, Object value) {
        settings.put(name, value);
        return this;
    }

    /** The recorded value of one setting, or null. */
    public final Object setting(String name) {
        return settings.get(name);
    }

    public e b(float multiplier) {
        return set("sizeMultiplier", multiplier);
    }

    public e d(boolean flag) {
        return set("skipMemoryCache", flag);
    }

    public e b(com.bumptech.glide.load.b.i diskCacheStrategy) {
        return set("diskCacheStrategy", diskCacheStrategy);
    }

    public e b(com.bumptech.glide.i priority) {
        return set("priority", priority);
    }

    /** error(int). */
    public e d(int resourceId) {
        return set("error", resourceId);
    }

    /** placeholder(int). */
    public e c(int resourceId) {
        return set("placeholder", resourceId);
    }

    public e c(boolean flag) {
        return set("dontAnimate", flag);
    }

    public e b(int width, int height) {
        return set("size", new int[] {width, height});
    }

    public e b(com.bumptech.glide.load.g transformation) {
        return set("transform", transformation);
    }

    /** clone(). */
    public e n() {
        try {
            e copy = (e) super.clone();
            copy.settings = new HashMap<>(settings);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    public <T> e b(com.bumptech.glide.load.h<T> option, T value) {
        return set(option, value);
    }

    public e b(Class<?> resourceClass) {
        return set("resourceClass", resourceClass);
    }

    public e b(com.bumptech.glide.load.d.a.j strategy) {
        return set("downsample", strategy);
    }

    public e m() {
        return set("scaleType", ScaleType.FIT_CENTER);
    }

    public e l() {
        return set("scaleType", ScaleType.CENTER_INSIDE);
    }

    /** centerCrop(). */
    public e k() {
        return set("scaleType", ScaleType.CENTER_CROP);
    }

    public e j() {
        return set("scaleType", ScaleType.CENTER_CROP);
    }

    public e b(com.bumptech.glide.load.l<Bitmap> transformation) {
        return set("transform", transformation);
    }

    /** apply(RequestOptions): takes over the other options' settings. */
    public e b(e options) {
        settings.putAll(options.settings);
        return this;
    }

    public e i() {
        return set("transform", null);
    }

    public e h() {
        return set("dontAnimate", true);
    }
}
