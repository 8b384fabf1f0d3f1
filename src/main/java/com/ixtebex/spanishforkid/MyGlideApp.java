package com.ixtebex.spanishforkid;

/**
 * Declares no members of its own. All behavior is inherited from the superclass.
 */
public final class MyGlideApp extends com.bumptech.glide.module.AppGlideModule {
}
