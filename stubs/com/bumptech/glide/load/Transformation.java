/* Stands in for Glide's Transformation (bitmap transform option), which the app's options wrapper passes on. */
package com.bumptech.glide.load;

/**
 * Has no transform method, unlike Glide's Transformation interface.
 */
public interface Transformation<T> {
}
