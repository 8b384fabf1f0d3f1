package app.vocab

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.DisplayMetrics
import android.widget.Button
import android.widget.ImageButton
import app.vocab.CountryInfo
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.funnyui.VocabMapForm
import com.google.android.gms.ads.AdSize
import java.io.BufferedReader
import java.io.InputStreamReader

// Top-level functions that read vocabulary lists and entries from the app's assets, save the
// new-sign flag, and load images and ad sizes.
fun loadJohnyList(context: Context): ArrayList<CountryInfo> {
    val list = ArrayList<CountryInfo>()
    BufferedReader(
        InputStreamReader(
            context.assets.open("data/johny/_list.txt"),
            Charsets.UTF_8
        )
    ).use { reader ->
        for (raw in reader.readLines()) {
            val line = raw.trim()
            // Only zero-length lines and lines starting with // after trimming are skipped; every
            // other line needs four '|' fields, and the first must parse as an Int.
            if (raw.isEmpty() || line.startsWith("//")) continue
            val parts = line.split("|")
            val info = CountryInfo(
                parts[0].trim().toInt(),
                parts[1].trim(),
                parts[2].trim(),
                parts[3].trim()
            )
            list.add(info)
        }
    }
    return list
}

/**
 * Load vocabulary entries for a topic.
 * Each line: four fields separated by '|', an optional 0/1 flag and optional
 * key=value options joined by '&'.
 */
fun loadTopicEntries3(pActivity: Context, topic: String): ArrayList<VocabWord> {
    return parseEntryFile(pActivity, fileNameForTopic(topic), topic)
}

/**
 * Hidden words are kept in the returned list; parseVisibleEntryFile is the variant that drops
 * them.
 */
fun parseEntryFile(context: Context, fileName: String, topic: String): ArrayList<VocabWord> {
    val list = ArrayList<VocabWord>()
    BufferedReader(InputStreamReader(context.assets.open("data/$fileName"), Charsets.UTF_8)).use { reader ->
        for (raw in reader.readLines()) {
            val line = raw.trim()
            // Only zero-length lines and lines starting with // after trimming are skipped; every
            // other line needs at least four '|' fields, or indexing parts throws.
            if (raw.isEmpty() || line.startsWith("//")) continue
            val parts = line.split("|")
            val id = parts[0].trim()
            val vocab = parts[1].trim()
            val english = parts[2].trim()
            val spanish = parts[3].trim()
            val w = VocabWord(context, id, vocab, english, spanish)
            w.setTopic(topic)
            // Only "1", in any case, marks the word; any other flag value, such as "0" or "yes",
            // leaves it unmarked.
            if (parts.size >= 5) w.setMarked(parts[4].trim().equals("1", true))
            if (parts.size >= 6) {
                val options = parts[5].trim().split("&")
                for (option in options) {
                    val keyValue = option.split("=")
                    // The key is trimmed and matched case-insensitively, but the value is passed
                    // untrimmed, so "pl= gatos" gives " gatos"; other keys are ignored.
                    if (keyValue[0].trim().equals("pl", true)) w.setPl(keyValue[1])
                }
            }
            list.add(w)
        }
    }
    return list
}

fun loadTopicEntriesAlt(pActivity: Context, topic: String): ArrayList<VocabWord> {
    return parseEntryFile(pActivity, fileNameForTopic(topic), topic)
}

fun loadTopicEntriesB(pActivity: Context, topic: String): ArrayList<VocabWord> {
    return parseEntryFile(pActivity, fileNameForTopic(topic), topic)
}

fun loadTopicEntriesBAlt(pActivity: Context, topic: String): ArrayList<VocabWord> {
    return parseEntryFile(pActivity, fileNameForTopic(topic), topic)
}

fun loadTopicEntriesC(pActivity: Context, topic: String): ArrayList<VocabWord> {
    return parseEntryFile(pActivity, fileNameForTopic(topic), topic)
}

fun parseVisibleEntryFile(context: Context, fileName: String, topic: String): ArrayList<VocabWord> {
    val list = ArrayList<VocabWord>()
    BufferedReader(InputStreamReader(context.assets.open("data/$fileName"), Charsets.UTF_8)).use { reader ->
        for (raw in reader.readLines()) {
            val line = raw.trim()
            if (raw.isEmpty() || line.startsWith("//")) continue
            val parts = line.split("|")
            val id = parts[0].trim()
            val vocab = parts[1].trim()
            val english = parts[2].trim()
            val spanish = parts[3].trim()
            val w = VocabWord(context, id, vocab, english, spanish)
            w.setTopic(topic)
            if (parts.size >= 5) w.setMarked(parts[4].trim().equals("1", true))
            if (parts.size >= 6) {
                val options = parts[5].trim().split("&")
                for (option in options) {
                    val keyValue = option.split("=")
                    if (keyValue[0].trim().equals("pl", true)) w.setPl(keyValue[1])
                }
            }
            // Hidden state is checked after the flag and options are applied, so those can affect
            // which words are dropped.
            if (!w.isHidden()) {
                list.add(w)
            }
        }
    }
    return list
}

fun loadTopicEntriesCAlt(pActivity: Context, topic: String): ArrayList<VocabWord> {
    return parseEntryFile(pActivity, fileNameForTopic(topic), topic)
}

fun loadVocabCourse(context: Context): ArrayList<VocabMapForm.CourseItem> {
    val list = ArrayList<VocabMapForm.CourseItem>()
    BufferedReader(
        InputStreamReader(
            context.assets.open("data/vocab_course/_course.txt"),
            Charsets.UTF_8
        )
    ).use { reader ->
        // Successive items alternate between style 1 and style 2
        var isFirstStyle = true
        for (raw in reader.readLines()) {
            val line = raw.trim()
            if (raw.isEmpty() || line.startsWith("//")) continue
            val parts = line.split("|")
            // These fields are not trimmed, unlike in the other loaders, so a space next to either
            // number makes toInt throw.
            val item = VocabMapForm.CourseItem(
                parts[0].toInt(),
                parts[1].toInt(),
                parts[2],
                parts[3],
                parts[4],
                parts[5],
                if (isFirstStyle) 1 else 2,
                "",
                ""
            )
            // The extras are optional and stay empty when the line has only six fields.
            if (parts.size >= 7) item.setFirstExtra(parts[6])
            if (parts.size >= 8) item.setSecondExtra(parts[7])
            // The style flips only for kept lines, so comment and empty lines do not break the
            // pattern; three items get styles 1, 2, 1.
            isFirstStyle = !isFirstStyle
            list.add(item)
        }
    }
    return list
}

fun loadTopicEntriesD(pActivity: Context, topic: String): ArrayList<VocabWord> {
    return parseEntryFile(pActivity, fileNameForTopic(topic), topic)
}

fun loadTopicEntriesDAlt(pActivity: Context, topic: String): ArrayList<VocabWord> {
    return parseEntryFile(pActivity, fileNameForTopic(topic), topic)
}

fun saveNewSignFlag(context: Context, versionName: String, isNewSign: Boolean) {
    val sp = context.getSharedPreferences("VocabCourseNewSign", Context.MODE_PRIVATE)
    val editor = sp.edit()
    // Each versionName gets its own key, so a flag saved under one version name is not seen under
    // another.
    editor.putBoolean("VocabCourseNewSign_Value_$versionName", isNewSign)
    // commit() writes synchronously and blocks the calling thread until the value is stored.
    editor.commit()
}

fun loadTopicEntriesE(pActivity: Context, topic: String): ArrayList<VocabWord> {
    return parseEntryFile(pActivity, fileNameForTopic(topic), topic)
}

fun loadTopicEntriesEAlt(pActivity: Context, topic: String): ArrayList<VocabWord> {
    return parseEntryFile(pActivity, fileNameForTopic(topic), topic)
}

/** Load a drawable resource at the given size and set it as the button's background */
fun loadButtonImage(context: Context, btn: Button, resId: Int, w: Int, h: Int) {
    val glideReq = ImageLoader.with(context).asDrawable()
        .G0(resId)
        .E0(object : RequestListener<Drawable> {
            override fun onResourceReady(
                r: Drawable?,
                m: Any?,
                t: Target<Drawable>?,
                d: DataSource?,
                f: Boolean
            ): Boolean {
                btn.background = r
                // Returning false lets the request go on with its normal handling after the
                // background is set.
                return false
            }
            override fun onLoadFailed(
                e: GlideException?,
                m: Any?,
                t: Target<Drawable>?,
                f: Boolean
            ): Boolean {
                // On failure the button keeps its current background.
                return false
            }
        })
    glideReq.L0(w, h)
}

fun loadTopicEntriesF(pActivity: Context, topic: String): ArrayList<VocabWord> {
    return parseEntryFile(pActivity, fileNameForTopic(topic), topic)
}

fun getAdSize(activity: Activity): AdSize {
    val d = activity.windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    d.getMetrics(outMetrics)
    val wPx = outMetrics.widthPixels.toFloat()
    val density = outMetrics.density
    // Width in dp; for example, 1080 px at density 2.625 gives 411.
    val adW = (wPx / density).toInt()
    return AdSize.a(activity, adW)
}

/** Load a vocab image from the assets into the button, showing the loading drawable meanwhile */
fun loadVocabImage(context: Context, button: ImageButton?, imageName: String, w: Int, h: Int) {
    try {
        val builder = ImageLoader.with(context)
            .load(Uri.parse("file:///android_asset/images/vocab/$imageName.png"))
            .apply(
                RequestOptions()
                    .d0(R.drawable.loading)
                    .s(R.drawable.loading)
                    .override(w, h)
            )
        builder.into(button!!)
    } catch (ex: Exception) {
        // Load failures, including a missing button, are ignored
    }
}
