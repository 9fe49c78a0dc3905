/* Stands in for Glide's RequestManagerTreeNode; no member is used. */
package com.bumptech.glide.c;

public interface m {
}
