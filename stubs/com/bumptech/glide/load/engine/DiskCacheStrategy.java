/* Stands in for Glide's DiskCacheStrategy, a request option the app's options wrapper passes on. */
package com.bumptech.glide.load.engine;

/**
 * An empty interface here; Glide's is an abstract class with preset strategies.
 */
public interface DiskCacheStrategy {
}
