/* Stands in for Glide's Priority, a request option the app's options wrapper passes on. */
package com.bumptech.glide;

/**
 * An empty interface here; Glide's Priority is an enum of levels.
 */
public interface Priority {
}
