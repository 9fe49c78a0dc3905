/* Stands in for Glide's Option (a keyed request option), which the app's options wrapper passes on. */
package com.bumptech.glide.load;

/**
 * Empty here; Glide's Option is a final class holding a key and default.
 */
public interface Option<T> {
}
