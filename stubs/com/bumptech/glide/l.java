/* Stands in for Glide's RequestManager: makes request builders that start from its options. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.e;

public class l {

    protected final e_2 a;
    protected final Context b;
    e defaults;

    public l(e_2 glide, com.bumptech.glide.c.h lifecycle, com.bumptech.glide.c.m treeNode, Context context) {
        a = glide;
        b = context;
        a(new e());
    }

    /** as(Class). */
    public <R> k<R> b(Class<R> resourceClass) {
        return new k<>(a, this, resourceClass, b);
    }

    /** load(String). */
    public k<Drawable> b(String url) {
        return c().b(url);
    }

    /** asDrawable(). */
    public k<Drawable> c() {
        return b(Drawable.class);
    }

    /** asBitmap(). */
    public k<Bitmap> d() {
        return b(Bitmap.class);
    }

    /** setRequestOptions: the options every new builder starts from. */
    protected void a(e toSet) {
        defaults = toSet;
    }
}
