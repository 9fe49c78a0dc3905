package ai.brilevik.home.app.utils;

/**
 * Declares no members of its own; everything comes from the type it extends.
 */
public final class AppGlideModuleUtil extends com.bumptech.glide.d.a_2 { }
