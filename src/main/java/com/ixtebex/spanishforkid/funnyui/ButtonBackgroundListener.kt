/*
 * Glide request listener that sets a loaded drawable as the given button's background. A failed
 * load leaves the background as it was.
 */
package com.ixtebex.spanishforkid.funnyui

import android.graphics.drawable.Drawable
import android.widget.Button
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

internal class ButtonBackgroundListener(
    private val button: Button
) : RequestListener<Drawable> {
    override fun onResourceReady(
        resource: Drawable, model: Any,
        target: Target<Drawable>?, dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        button.background = resource
        // Returning false lets Glide still deliver the resource to the request's own target.
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        return false
    }
}
