/* Stands in for the transformation type of Glide's transform option, which the app's options wrapper passes on. */
package com.bumptech.glide.load;

public interface g {
}
