/* Stands in for Glide's DownsampleStrategy, a request option the app's options wrapper passes on. */
package com.bumptech.glide.load.d.a;

public interface j {
}
