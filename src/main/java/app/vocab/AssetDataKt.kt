package app.vocab

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.ixtebex.spanishforkid.R
import java.util.ArrayList

// Top-level asset helpers of the vocab package: topic word lists, avatar resource names,
// and vocab images loaded with Glide.
private var counter = 0
private var flag = false
private var cachedData: CachedData? = null
private val enterFromLeft: Techniques = Techniques.BounceInLeft
private val enterFromRight: Techniques = Techniques.BounceInRight
private val exitToLeft: Techniques = Techniques.SlideOutLeft
private val exitToRight: Techniques = Techniques.SlideOutRight

/**
 * Same result as getTopicWords and loadTopicWords, since all three parse the file named for the
 * topic.
 */
fun Context.getWordsForTopic(topic: String): ArrayList<VocabWord> {
    return parseEntryFile(this, fileNameForTopic(topic), topic)
}

fun toAvatarResourceName(avatarName: String): String {
    // Only the exact names "avatar 1" through "avatar 37" map, with the space turned into an
    // underscore. Any other input, including other case or spacing, returns an empty string, which
    // callers must handle.
    return when (avatarName) {
        "avatar 1" -> "avatar_1"
        "avatar 2" -> "avatar_2"
        "avatar 3" -> "avatar_3"
        "avatar 4" -> "avatar_4"
        "avatar 5" -> "avatar_5"
        "avatar 6" -> "avatar_6"
        "avatar 7" -> "avatar_7"
        "avatar 8" -> "avatar_8"
        "avatar 9" -> "avatar_9"
        "avatar 10" -> "avatar_10"
        "avatar 11" -> "avatar_11"
        "avatar 12" -> "avatar_12"
        "avatar 13" -> "avatar_13"
        "avatar 14" -> "avatar_14"
        "avatar 15" -> "avatar_15"
        "avatar 16" -> "avatar_16"
        "avatar 17" -> "avatar_17"
        "avatar 18" -> "avatar_18"
        "avatar 19" -> "avatar_19"
        "avatar 20" -> "avatar_20"
        "avatar 21" -> "avatar_21"
        "avatar 22" -> "avatar_22"
        "avatar 23" -> "avatar_23"
        "avatar 24" -> "avatar_24"
        "avatar 25" -> "avatar_25"
        "avatar 26" -> "avatar_26"
        "avatar 27" -> "avatar_27"
        "avatar 28" -> "avatar_28"
        "avatar 29" -> "avatar_29"
        "avatar 30" -> "avatar_30"
        "avatar 31" -> "avatar_31"
        "avatar 32" -> "avatar_32"
        "avatar 33" -> "avatar_33"
        "avatar 34" -> "avatar_34"
        "avatar 35" -> "avatar_35"
        "avatar 36" -> "avatar_36"
        "avatar 37" -> "avatar_37"
        else -> ""
    }
}

// A missing view ends in an exception that is swallowed, so nothing is loaded.
fun Context.loadVocabImage(view: ImageView?, imageName: String) {
    try {
        // The error drawable is the same as the placeholder, so an unreadable or absent asset
        // keeps showing the loading image.
        ImageLoader.with(this)
            .load(Uri.parse("file:///android_asset/images/vocab/$imageName.png"))
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.loading)
            )
            .into(view!!)
    } catch (_: Exception) {
    }
}

fun Context.getTopicWords(topic: String): ArrayList<VocabWord> {
    return parseEntryFile(this, fileNameForTopic(topic), topic)
}

fun Context.getAvatarResourceName(): String {
    // A stored avatar name outside that set yields an empty string here.
    return toAvatarResourceName(ScoreStore.currentAvatar(this))
}

/**
 * A null view throws at into() and is swallowed as in loadVocabImage, leaving nothing loaded.
 */
fun Context.loadVocabImageResized(view: ImageView?, imageName: String, w: Int, h: Int) {
    try {
        // override(w, h) makes Glide decode the asset at w by h pixels instead of the view's
        // measured size.
        ImageLoader.with(this)
            .load(Uri.parse("file:///android_asset/images/vocab/$imageName.png"))
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.loading)
                    .override(w, h)
            )
            .into(view!!)
    } catch (_: Exception) {
    }
}

fun Context.loadTopicWords(topic: String): ArrayList<VocabWord> {
    return parseEntryFile(this, fileNameForTopic(topic), topic)
}
