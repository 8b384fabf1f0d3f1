/*
 * Creates each asset typeface on its first request and returns the same object afterwards. The
 * lock lets threads ask at once without creating the same path twice.
 */
package app.vocab

import android.content.Context
import android.graphics.Typeface

object FontLoader {
    /**
     * Typefaces made from font files in the assets (e.g. "fonts/Dosis-Bold.ttf"), kept by path so
     * each file is read once for the whole app.
     */
    object FontCache {
        private val cache = HashMap<String, Typeface>()

        fun getTypeface(path: String, context: Context): Typeface {
            synchronized(cache) {
                return cache.getOrPut(path) { Typeface.createFromAsset(context.assets, path) }
            }
        }
    }
}
