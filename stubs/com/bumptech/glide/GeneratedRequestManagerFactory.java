/*
 * Stands in for the glue Glide's annotation processor generates from the app's AppGlideModule
 * (AppGlideModuleUtil): Glide builds the app's request managers as AppRequestManager.
 */
package com.bumptech.glide;

import ai.brilevik.home.app.utils.AppRequestManager;

import android.content.Context;

final class GeneratedRequestManagerFactory {

    static RequestManager build(Glide glide, Context context) {
        // The stand-in ties no load to a fragment's lifecycle or tree, so it passes neither.
        return new AppRequestManager(glide, null, null, context);
    }
}
