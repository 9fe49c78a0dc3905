/* Stands in for Glide's AppGlideModule, which the app's AppGlideModuleUtil extends; no member is used. */
package com.bumptech.glide.module;

/**
 * Empty here; Glide's version offers applyOptions and isManifestParsingEnabled to override.
 */
public abstract class AppGlideModule {
}
