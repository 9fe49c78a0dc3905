/* Stands in for Glide's DownsampleStrategy, a request option the app's options wrapper passes on. */
package com.bumptech.glide.load.resource.bitmap;

/**
 * An empty interface here; Glide's is an abstract class with preset strategies.
 */
public interface DownsampleStrategy {
}
