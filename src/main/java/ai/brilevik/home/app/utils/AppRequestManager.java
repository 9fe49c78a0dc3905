package ai.brilevik.home.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.c.m;
import com.bumptech.glide.e_2;

/**
 * The Manager for com.bumptech.glide library
 *
 * @see AppRequestBuilder
 */
public class AppRequestManager extends com.bumptech.glide.l {

  @Override
  public com.bumptech.glide.k b(Class resourceClass) {
    return createBuilder(resourceClass);
  }

  @Override
  public com.bumptech.glide.k b(String url) {
    return loadUrl(url);
  }

  @Override
  public com.bumptech.glide.k c() {
    return asDrawable();
  }

  @Override
  public com.bumptech.glide.k d() {
    return asBitmap();
  }

  /**
   * Builds on the superclass with the same four arguments and adds typed builders on top.
   */
  public AppRequestManager(e_2 glide, com.bumptech.glide.c.h lifecycle,
      m treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  public <ResourceType> AppRequestBuilder<ResourceType> createBuilder(
      Class<ResourceType> resourceClass) {
    return new AppRequestBuilder<>(a, this, resourceClass, b);
  }

  public AppRequestBuilder<Bitmap> asBitmap() {
    // The casts throw ClassCastException if the superclass returns a builder that is not an
    // AppRequestBuilder.
    return (AppRequestBuilder<Bitmap>) super.d();
  }

  public AppRequestBuilder<Drawable> asDrawable() {
    return (AppRequestBuilder<Drawable>) super.c();
  }

  public AppRequestBuilder<Drawable> loadUrl(String url) {
    return (AppRequestBuilder<Drawable>) super.b(url);
  }

  @Override
  protected void a(com.bumptech.glide.f.e toSet) {
    // Every options object that reaches the superclass is an AppRequestOptions. A foreign one is
    // copied through applyOptions, so later casts to AppRequestOptions succeed.
    if (toSet instanceof AppRequestOptions) {
      super.a(toSet);
    } else {
      super.a(new AppRequestOptions().applyOptions(toSet));
    }
  }

}
