/*
 * Makes Glide's request manager hand out AppRequestBuilder instances and keeps its stored options
 * typed as AppRequestOptions. as builds the typed builder. The casts in asBitmap, asDrawable and
 * load rely on the superclass versions creating their builders through as. setRequestOptions wraps
 * any other options type, so the instanceof checks in AppRequestBuilder find an AppRequestOptions.
 */
package ai.brilevik.home.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * The Manager for com.bumptech.glide library
 *
 * @see AppRequestBuilder
 */
public class AppRequestManager extends RequestManager {

  public AppRequestManager(Glide glide, Lifecycle lifecycle,
      RequestManagerTreeNode treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  public <ResourceType> AppRequestBuilder<ResourceType> as(
      Class<ResourceType> resourceClass) {
    // The new builder shares this manager's glide and context fields.
    return new AppRequestBuilder<>(glide, this, resourceClass, context);
  }

  @Override
  public AppRequestBuilder<Bitmap> asBitmap() {
    return (AppRequestBuilder<Bitmap>) super.asBitmap();
  }

  @Override
  public AppRequestBuilder<Drawable> asDrawable() {
    return (AppRequestBuilder<Drawable>) super.asDrawable();
  }

  @Override
  public AppRequestBuilder<Drawable> load(String url) {
    return (AppRequestBuilder<Drawable>) super.load(url);
  }

  @Override
  protected void setRequestOptions(RequestOptions toSet) {
    // Every options object that reaches the superclass is an AppRequestOptions. A foreign one is
    // copied through apply, so later casts to AppRequestOptions succeed.
    if (toSet instanceof AppRequestOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new AppRequestOptions().apply(toSet));
    }
  }

}
