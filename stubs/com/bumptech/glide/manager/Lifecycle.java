/* Stands in for Glide's manager Lifecycle (a request manager's lifecycle); no member is used. */
package com.bumptech.glide.manager;

/**
 * Has no listener methods, unlike Glide's Lifecycle interface.
 */
public interface Lifecycle {
}
