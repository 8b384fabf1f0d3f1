package app.vocab

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/** The app's entry point to Glide: `ImageLoader.with(context).load(...)...into(view)`. */
object ImageLoader {
    fun with(context: Context): RequestManager = Glide.with(context)
}
