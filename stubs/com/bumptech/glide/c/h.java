/* Stands in for Glide's manager Lifecycle (a request manager's lifecycle); no member is used. */
package com.bumptech.glide.c;

public interface h {
}
