/*
 * Empty module; the annotation lets Glide's annotation processor generate the app's Glide API with
 * default options.
 */
package com.ixtebex.spanishforkid;

@com.bumptech.glide.annotation.GlideModule
public final class MyGlideApp extends com.bumptech.glide.module.AppGlideModule {
}
