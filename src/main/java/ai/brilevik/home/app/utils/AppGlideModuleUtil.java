/*
 * Subclass of AppGlideModule with no overrides, leaving Glide's default settings in place.
 */
package ai.brilevik.home.app.utils;

import com.bumptech.glide.module.AppGlideModule;

public final class AppGlideModuleUtil extends AppGlideModule { }
