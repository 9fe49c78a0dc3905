/*
 * Returns Glide's request manager for a support Fragment, typed as AppRequestManager.
 */
package ai.brilevik.home.app.utils;

import com.bumptech.glide.Glide;

/** Utils for com.bumptech.glide */
public final class GlideUtils {

  public static AppRequestManager getRequestManager(android.support.v4.app.Fragment fragment) {
    return (AppRequestManager) Glide.with(fragment);
  }

}
