/*
 * Gathers the app's asset and screen helpers: it reads vocabulary, lessons, expressions, fables,
 * countries, quizzes and compound words from '|'-separated text files under the assets data
 * folder, loads vocab pictures with Glide, shows dialogs, and plays speech, audio, animations and
 * confetti. Topic words flow from AssetData.getTopicWords through a per-topic loader to
 * fileNameForTopic, which picks the asset, and then to parseEntryFile, which builds the VocabWord
 * items that are then sorted by word. The parsers share their line rules: empty lines and lines
 * starting with // are skipped, and fields are split on '|'. Global state lives at top level:
 * initCache and initDatabase must run before getCache or databaseHelper return anything, and
 * progressTowardPoints collects progress that awardPointsFromProgress turns into saved points.
 */
package app.vocab

import android.content.Context
import com.bumptech.glide.Glide
import com.ixtebex.spanishforkid.Topic
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.ixtebex.spanishforkid.R
import java.util.ArrayList
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import java.io.File
import java.util.Collections
import android.graphics.Bitmap
import android.text.Html
import android.text.Spanned
import android.util.TypedValue
import com.ixtebex.spanishforkid.Topic as TopicType
import java.util.Locale
import java.util.Random
import android.animation.Animator
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.view.animation.AccelerateDecelerateInterpolator
import com.daimajia.androidanimations.library.YoYo
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdSize
import java.io.IOException

/**
 * Holds the one entry point that turns a topic name into its word list; the loaders and helpers it
 * calls are top-level functions outside this object.
 */
object AssetData {

    /**
     * Returns the words of one topic, or of the merged set when topic is "-". The match ignores
     * case, so "Colors", "colors" and "COLORS" all pick the same branch. Callers must pass a name
     * that some branch matches: any other string leaves words null, and the !! below then throws
     * NullPointerException.
     */
    fun getTopicWords(context: Context, topic: String): ArrayList<VocabWord> {
        // Every loader named in these branches resolves the file with fileNameForTopic and reads
        // it with parseEntryFile, so a branch only decides which name reaches that shared path.
        // Each word keeps the topic string exactly as the caller passed it.
        val words = when {
            topic.equals(Topic.Colors.name.lowercase(), true)                -> getWordsForTopic(context, topic)
            topic.equals(Topic.Numbers.name.lowercase(), true)               -> loadTopicData(context, topic)
            topic.equals(Topic.Alphabet.name.lowercase(), true)              -> getTopicList(context, topic)
            topic.equals(Topic.Animals.name.lowercase(), true)               -> getWordsForTopic(context, topic)
            topic.equals(Topic.Fruits.name.lowercase(), true)                -> loadTopicWords(context, topic)
            topic.equals(Topic.Shapes.name.lowercase(), true)                -> getTopicItems2(context, topic)
            topic.equals(Topic.Food.name.lowercase(), true)                  -> getTopicDialogs(context, topic)
            topic.equals(Topic.Drinks.name.lowercase(), true)                -> getTopicWords2(context, topic)
            topic.equals(Topic.BodyParts.name.lowercase(), true)             -> loadTopicEntriesB(context, topic)
            topic.equals(Topic.Transport.name.lowercase(), true)             -> getWordsForTopic(context, topic)
            topic.equals(Topic.ClothesAndAccessories.name.lowercase(), true) -> loadTopicEntriesF(context, topic)
            topic.equals(Topic.Sport.name.lowercase(), true)                 -> getTopicQuestions(context, topic)
            topic.equals(Topic.Appliances.name.lowercase(), true)            -> getWordsForTopic(context, topic)
            topic.equals(Topic.Vegetables.name.lowercase(), true)            -> loadTopicEntriesAlt(context, topic)
            topic.equals(Topic.Nature.name.lowercase(), true)                -> loadTopicList(context, topic)
            topic.equals(Topic.Verbs.name.lowercase(), true)                 -> loadTopicEntriesBAlt(context, topic)
            topic.equals(Topic.Flowers.name.lowercase(), true)               -> getTopicVocab(context, topic)
            topic.equals(Topic.Occupations.name.lowercase(), true)           -> loadTopicSet(context, topic)
            topic.equals(Topic.Emotions.name.lowercase(), true)              -> getTopicEntries(context, topic)
            topic.equals(Topic.School.name.lowercase(), true)                -> loadTopicGroups(context, topic)
            topic.equals(Topic.Places.name.lowercase(), true)                -> loadTopicRecords(context, topic)
            topic.equals(Topic.Kitchen.name.lowercase(), true)               -> getWordsForTopic(context, topic)
            topic.equals(Topic.Insects.name.lowercase(), true)               -> getWordsForTopic(context, topic)
            topic.equals(Topic.Weather.name.lowercase(), true)               -> loadTopicEntriesCAlt(context, topic)
            topic.equals(Topic.Flags.name.lowercase(), true)                 -> getWordsForTopic(context, topic)
            topic.equals(Topic.Bathroom.name.lowercase(), true)              -> loadTopicEntries3(context, topic)
            topic.equals(Topic.LivingRoom.name.lowercase(), true)            -> getWordsForTopic(context, topic)
            topic.equals(Topic.Technology.name.lowercase(), true)            -> loadTopicSet2(context, topic)
            topic.equals(Topic.Health.name.lowercase(), true)                -> getWordsForTopic(context, topic)
            topic.equals(Topic.Medicine.name.lowercase(), true)              -> loadTopicWords2(context, topic)
            topic.equals(Topic.Christmas.name.lowercase(), true)             -> loadTopicEntriesEAlt(context, topic)
            topic.equals(Topic.DaysOfWeek.name.lowercase(), true)            -> getTopicCards(context, topic)
            topic.equals(Topic.Months.name.lowercase(), true)                -> loadTopicItems(context, topic)
            topic.equals(Topic.Easter.name.lowercase(), true)                -> getTopicPhrases(context, topic)
            topic.equals(Topic.Halloween.name.lowercase(), true)             -> getWordsForTopic(context, topic)
            topic.equals(Topic.Graduation.name.lowercase(), true)            -> getWordsForTopic(context, topic)
            topic.equals(Topic.Family.name.lowercase(), true)                -> getTopicSentences(context, topic)
            topic.equals(Topic.MusicalInstruments.name.lowercase(), true)    -> loadTopicEntries(context, topic)
            topic.equals(Topic.HealthyBreakfast.name.lowercase(), true)      -> getWordsForTopic(context, topic)
            topic.equals(Topic.SummerTime.name.lowercase(), true)            -> getWordsForTopic(context, topic)
            topic.equals(Topic.PartsOfHorse.name.lowercase(), true)          -> loadTopicContent(context, topic)
            topic.equals(Topic.Landmarks.name.lowercase(), true)             -> getWordsForTopic(context, topic)
            topic.equals(Topic.DailyRoutines.name.lowercase(), true)         -> getTopicItems(context, topic)
            topic.equals(Topic.AncientEgypt.name.lowercase(), true)          -> getWordsForTopic(context, topic)
            topic.equals(Topic.AncientGreece.name.lowercase(), true)         -> loadTopicList2(context, topic)
            topic.equals(Topic.SolarSystem.name.lowercase(), true)           -> getTopicCards2(context, topic)
            topic.equals(Topic.FairyTales.name.lowercase(), true)            -> getTopicLessons(context, topic)
            topic.equals(Topic.PrepositionsOfPlace.name.lowercase(), true)   -> loadTopicPhrases(context, topic)
            topic.equals(Topic.ChildrenBedroom.name.lowercase(), true)       -> loadTopicEntriesD(context, topic)
            topic.equals(Topic.CleaningSupplies.name.lowercase(), true)      -> loadTopicEntriesE(context, topic)
            topic.equals(Topic.Containers.name.lowercase(), true)            -> getWordsForTopic(context, topic)
            topic.equals(Topic.SpecialEvents.name.lowercase(), true)         -> getTopicWords3(context, topic)
            topic.equals(Topic.Stationery.name.lowercase(), true)            -> getWordsForTopic(context, topic)
            topic.equals(Topic.Tools.name.lowercase(), true)                 -> getWordsForTopic(context, topic)
            topic.equals(Topic.Landform.name.lowercase(), true)              -> getWordsForTopic(context, topic)
            topic.equals(Topic.Camping.name.lowercase(), true)               -> loadTopicEntriesC(context, topic)
            topic.equals(Topic.Winter.name.lowercase(), true)                -> loadTopicEntriesDAlt(context, topic)
            topic.equals(Topic.Plants.name.lowercase(), true)                -> loadTopicVocabulary(context, topic)
            topic.equals(Topic.SeaAnimals.name.lowercase(), true)            -> loadTopicCards(context, topic)
            topic.equals(Topic.Toys.name.lowercase(), true)                  -> loadTopicCards2(context, topic)
            topic.equals(Topic.Shops.name.lowercase(), true)                 -> getTopicEntries2(context, topic)
            topic.equals(Topic.AmusementPark.name.lowercase(), true)         -> getTopicPhrases2(context, topic)
            topic.equals("-", true)                                          -> {
                // '-' tient lieu de mot clé spécial
                val all = loadTopicData(context,Topic.Numbers.name)
                // The merged list starts from the Numbers words and appends the topics below in
                // this order. It passes the enum names rather than the caller's string, so each
                // word's topic field holds a name such as "Shapes". Topics not listed here, among
                // them Alphabet, Shops and AmusementPark, are left out of the merged set, and
                // every call reads all these asset files again.
                all.addAll(getTopicItems2(context,Topic.Shapes.name))
                all.addAll(getWordsForTopic(context,Topic.Colors.name))
                all.addAll(loadTopicEntriesB(context,Topic.BodyParts.name))
                all.addAll(getWordsForTopic(context,Topic.Animals.name))
                all.addAll(getWordsForTopic(context,Topic.Insects.name))
                all.addAll(getTopicEntries(context,Topic.Emotions.name))
                all.addAll(loadTopicWords(context,Topic.Fruits.name))
                all.addAll(getTopicDialogs(context,Topic.Food.name))
                all.addAll(getTopicWords2(context,Topic.Drinks.name))
                all.addAll(loadTopicEntriesAlt(context,Topic.Vegetables.name))
                all.addAll(loadTopicList(context,Topic.Nature.name))
                all.addAll(getTopicVocab(context,Topic.Flowers.name))
                all.addAll(getWordsForTopic(context,Topic.Transport.name))
                all.addAll(loadTopicEntriesF(context,Topic.ClothesAndAccessories.name))
                all.addAll(getTopicQuestions(context,Topic.Sport.name))
                all.addAll(getWordsForTopic(context,Topic.Appliances.name))
                all.addAll(loadTopicEntries3(context,Topic.Bathroom.name))
                all.addAll(getWordsForTopic(context,Topic.LivingRoom.name))
                all.addAll(loadTopicEntriesBAlt(context,Topic.Verbs.name))
                all.addAll(loadTopicSet(context,Topic.Occupations.name))
                all.addAll(loadTopicGroups(context,Topic.School.name))
                all.addAll(getWordsForTopic(context,Topic.Graduation.name))
                all.addAll(loadTopicRecords(context,Topic.Places.name))
                all.addAll(getWordsForTopic(context,Topic.Kitchen.name))
                all.addAll(loadTopicEntriesCAlt(context,Topic.Weather.name))
                all.addAll(getWordsForTopic(context,Topic.Flags.name))
                all.addAll(loadTopicSet2(context,Topic.Technology.name))
                all.addAll(getWordsForTopic(context,Topic.Health.name))
                all.addAll(loadTopicWords2(context,Topic.Medicine.name))
                all.addAll(loadTopicEntriesEAlt(context,Topic.Christmas.name))
                all.addAll(getTopicCards(context,Topic.DaysOfWeek.name))
                all.addAll(loadTopicItems(context,Topic.Months.name))
                all.addAll(getTopicPhrases(context,Topic.Easter.name))
                all.addAll(getWordsForTopic(context,Topic.Halloween.name))
                all.addAll(getTopicSentences(context,Topic.Family.name))
                all.addAll(getWordsForTopic(context,Topic.Landmarks.name))
                all.addAll(loadTopicEntries(context,Topic.MusicalInstruments.name))
                all.addAll(getTopicItems(context,Topic.DailyRoutines.name))
                all.addAll(getWordsForTopic(context,Topic.AncientEgypt.name))
                all.addAll(loadTopicList2(context,Topic.AncientGreece.name))
                all.addAll(getTopicCards2(context,Topic.SolarSystem.name))
                all.addAll(getTopicLessons(context,Topic.FairyTales.name))
                all.addAll(loadTopicEntriesD(context,Topic.ChildrenBedroom.name))
                all.addAll(loadTopicEntriesE(context,Topic.CleaningSupplies.name))
                all.addAll(getWordsForTopic(context,Topic.Containers.name))
                all.addAll(getTopicWords3(context,Topic.SpecialEvents.name))
                all.addAll(getWordsForTopic(context,Topic.Stationery.name))
                all.addAll(getWordsForTopic(context,Topic.Tools.name))
                all.addAll(getWordsForTopic(context,Topic.Landform.name))
                all.addAll(loadTopicEntriesC(context,Topic.Camping.name))
                all.addAll(loadTopicEntriesDAlt(context,Topic.Winter.name))
                all.addAll(loadTopicVocabulary(context,Topic.Plants.name))
                all.addAll(loadTopicCards(context,Topic.SeaAnimals.name))
                all.addAll(loadTopicCards2(context,Topic.Toys.name))
                all
            }
            else -> null
        }

        // Les nombres et l'alphabet gardent leur ordre d'origine
        if ( (!topic.equals(Topic.Numbers.name.lowercase(), true)) && (! topic.equals(Topic.Alphabet.name.lowercase(), true)) ) {
            // Every topic except Numbers and Alphabet is sorted by its lowercased word, and this
            // includes the merged "-" list. compareValues uses String natural order, which
            // compares UTF-16 code units, so an accented first letter sorts after plain ones:
            // "árbol" comes after "zorro". The sort is stable, so words that differ only in case
            // keep their file order.
            val sorted = ArrayList(
                words!!.sortedWith(Comparator { item1, item2 ->
                    val word1 = item1.word.lowercase()
                    val word2 = item2.word.lowercase()

                    compareValues(word1, word2)
                })
            )
            // A new ArrayList is returned, and the loader's own list stays in file order.
            return sorted

        }
        // Numbers and Alphabet return the loader's own list, in the order of their asset lines.
        return words!!
    }

}

// Top-level asset helpers of the vocab package: topic word lists, avatar resource names,
// and vocab images loaded with Glide.
private var counter = 0
/**
 * A plain global flag with no locking, read and written only through isRequestInProgress and
 * setRequestInProgress; callers decide when it flips.
 */
private var requestInProgress = false
/**
 * The single shared CachedData. It stays null until initCache runs, and getCache hands that null
 * to anyone who calls it first.
 */
private var cachedData: CachedData? = null
private val enterFromLeft: Techniques = Techniques.BounceInLeft
private val enterFromRight: Techniques = Techniques.BounceInRight
private val exitToLeft: Techniques = Techniques.SlideOutLeft
private val exitToRight: Techniques = Techniques.SlideOutRight

/**
 * Only the first call creates the cache; later calls keep the existing instance even when given
 * another context. The cache is built from the application context, so it does not keep the
 * Activity or other context that was passed in.
 */
fun initCache(context: Context) {
    if (cachedData == null) cachedData = CachedData(context.applicationContext)
}

fun getCache(): CachedData? = cachedData

fun isRequestInProgress(): Boolean = requestInProgress

fun setRequestInProgress(value: Boolean) {
    requestInProgress = value
}

/**
 * Maps an avatar label to its drawable name by exact match. "avatar 7" gives "avatar_7", while
 * "Avatar 7", "avatar 7 " or "avatar 38" give an empty string. The 37 labels are the same ones
 * getAvatarOptions builds.
 */
fun toAvatarResourceName(avatarName: String): String {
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
        Glide.with(this)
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

fun Context.getAvatarResourceName(): String {
    // Reads the stored avatar label from ScoreStore and converts it; a label the mapping does not
    // know yields an empty name.
    return toAvatarResourceName(ScoreStore.getAvatar(this))
}

fun Context.loadVocabImageResized(view: ImageView?, imageName: String, w: Int, h: Int) {
    // Uses the same asset path and placeholders as loadVocabImage, but override(w, h) makes Glide
    // decode the image at that pixel size instead of sizing it from the view.
    try {
        Glide.with(this)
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


// Helpers for loading images, showing dialogs, topic lookups and speech.

// Animations used when views enter from the left or right.
val enterLeft = Techniques.BounceInLeft
/**
 * These are public and readable from other files, unlike the private fields above that hold the
 * same techniques.
 */
val enterRight = Techniques.BounceInRight

// Animations used when views exit to the left or right.
val exitLeft = Techniques.SlideOutLeft
val exitRight = Techniques.SlideOutRight

var settingEnabled = false

/**
 * Null until initDatabase runs, so code that reads it earlier gets null.
 */
var databaseHelper: DatabaseHelper? = null

// Opens the database stored in the app's files directory.
fun initDatabase(pContext: Context) {
    // The database file sits directly in the app's private files directory, as
    // <filesDir>/<DB_NAME>. The helper gets version 1 and no cursor factory, and each call
    // replaces the previous helper instance.
    val path = pContext.filesDir.path + File.separator + DatabaseHelper.DB_NAME
    databaseHelper = DatabaseHelper(pContext, path, null, 1)
}

/**
 * Titles for lessons 1 to 19 share their numbering with getLessonFileName, so a title and its
 * content match for the same index. Any other index returns an empty string.
 */
fun getLessonTitle(lesson: Int): String {
        return when (lesson) {
            1 -> "What's your name?"
            2 -> "Greetings"
            3 -> "Goodbye"
            4 -> "Describing people"
            5 -> "Ask about things"
            6 -> "Possessives"
            7 -> "Colors"
            8 -> "My favorite things"
            9 -> "Talking about jobs"
            10 -> "Yes/No questions"
            11 -> "How old are you?"
            12 -> "How many?"
            13 -> "How much?"
            14 -> "Can you do it?"
            15 -> "Asking people to do things"
            16 -> "Make requests"
            17 -> "Asking and telling the time"
            18 -> "How is the weather?"
            19-> "There is. There are"
            else -> ""
        }
    }

/**
 * These are lesson file names under data/expression_course/. loadExpressions uses the name as it
 * is, and loadQuizExpressions adds ".q" to it. An index outside 1 to 19 gives an empty name, which
 * leaves the path as the folder name alone.
 */
fun getLessonFileName( lesson: Int): String {
        return when (lesson) {
            1 -> "1_introduction.txt"
            2 -> "2_greetings.txt"
            3 -> "3_goodbye.txt"
            4 -> "4_describing.txt"
            5 -> "5_ask.txt"
            6 -> "6_possessives.txt"
            7 -> "7_colors.txt"
            8 -> "8_favourite.txt"
            9 -> "9_jobs.txt"
            10 -> "10_yesno.txt"
            11 -> "11_howold.txt"
            12 -> "12_howmany.txt"
            13 -> "13_howmuch.txt"
            14 -> "14_canyoudoit.txt"
            15 -> "15_asktodo.txt"
            16 -> "16_request.txt"
            17 -> "17_time.txt"
            18 -> "18_weather.txt"
            19 -> "19_there.txt"
            else -> ""
        }
    }


/**
 * Like the other topic loaders in this file, it resolves the asset name with fileNameForTopic and
 * parses it with parseEntryFile, keeping hidden entries.
 */
fun getTopicLessons( pActivity: Context, topic: String): ArrayList<VocabWord> {

    val fileName = fileNameForTopic(topic)
    val myVocabs = parseEntryFile(pActivity, fileName, topic)
    return myVocabs
}

/**
 * getTopicWords uses this loader for Food, both on its own and in the "-" merge.
 */
fun getTopicDialogs( pActivity: Context,topic: String): ArrayList<VocabWord> {

    val fileName = fileNameForTopic(topic)
    val myVocabs = parseEntryFile(pActivity, fileName, topic)
    return myVocabs
}

fun getTopicPhrases( pActivity: Context, topic: String): ArrayList<VocabWord> {

    val fileName = fileNameForTopic(topic)
    val myVocabs = parseEntryFile(pActivity, fileName, topic)
    return myVocabs
}

fun getTopicSentences( pActivity: Context, topic: String): ArrayList<VocabWord> {

    val fileName = fileNameForTopic(topic)
    val myVocabs = parseEntryFile(pActivity, fileName, topic)
    return myVocabs
}

fun getTopicVocab( pActivity: Context,topic: String): ArrayList<VocabWord> {

    val fileName = fileNameForTopic(topic)
    val myVocabs = parseEntryFile(pActivity, fileName, topic)
    return myVocabs
}

fun getTopicWords2( pActivity: Context, topic: String): ArrayList<VocabWord> {

    val fileName = fileNameForTopic(topic)
    val myVocabs = parseEntryFile(pActivity, fileName, topic)
    return myVocabs
}

fun getTopicEntries( pActivity: Context,topic: String): ArrayList<VocabWord> {

    val fileName = fileNameForTopic(topic)
    val myVocabs = parseEntryFile(pActivity, fileName, topic)
    return myVocabs
}

fun getTopicCards( pActivity: Context, topic: String): ArrayList<VocabWord> {

    val fileName = fileNameForTopic(topic)
    val myVocabs = parseEntryFile(pActivity, fileName, topic)
    return myVocabs
}

fun getTopicItems( pActivity: Context, topic: String): ArrayList<VocabWord> {

    val fileName = fileNameForTopic(topic)
    val myVocabs = parseEntryFile(pActivity, fileName, topic)
    return myVocabs
}


/**
 * Returns a picture file name only for PartsOfHorse, Family and SolarSystem, and an empty string
 * for every other topic. Both sides are lowercased with the same default locale, so the match
 * ignores case.
 */
fun getTopicImage( topic: String): String {
    var imageFile = ""

    if (topic.lowercase(Locale.getDefault()) == Topic.PartsOfHorse.name.lowercase(Locale.getDefault()))
        imageFile = "parts_of_horse.png"
    else if (topic.lowercase(Locale.getDefault()) == Topic.Family.name.lowercase(Locale.getDefault()))
        imageFile = "family.png"
    else if (topic.lowercase(Locale.getDefault()) == Topic.SolarSystem.name.lowercase(Locale.getDefault()))
        imageFile = "solar_system.png"

    return imageFile
}

/**
 * Gives a short key for the same three topics as getTopicImage: "Family" gives "family" and
 * "SolarSystem" gives "solarsystem". Every other topic gives an empty string, so callers can test
 * for empty to see whether a topic has a key.
 */
fun getTopicKey( topic: String): String {
    var topicKey = ""

    if (topic.lowercase(Locale.getDefault()) == Topic.PartsOfHorse.name.lowercase(Locale.getDefault()))
        topicKey = "horse"
    else if (topic.lowercase(Locale.getDefault()) == Topic.Family.name.lowercase(Locale.getDefault()))
        topicKey = "family"
    else if (topic.lowercase(Locale.getDefault()) == Topic.SolarSystem.name.lowercase(Locale.getDefault()))
        topicKey = "solarsystem"

    return topicKey
}


/**
 * Speaks text at 0.65 of the normal rate, where 1.0 is normal. QUEUE_FLUSH drops anything still
 * queued, so a quick second call replaces the first word instead of following it. A null engine
 * returns at once, and errors thrown by the engine are swallowed.
 */
fun speakText(text: String, mTTS: TextToSpeech?) {

    if (mTTS == null)
        return
    try {
        // The four-argument speak, here with a null utterance id, exists from API 21; older
        // devices use the three-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTTS.setSpeechRate(0.65f)
            mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        } else {
            mTTS.setSpeechRate(0.65f)
            mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null)
        }
    }catch (e: Exception) { }
}

/**
 * Opens a plain dialog with the word as its title and its picture loaded by imageName through
 * loadVocabImage; the OK button only dismisses it.
 */
fun showWordDialog(context: Context, pObj: VocabWord) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.vocab_dialog)
    dialog.setTitle(pObj.word)
    val img = dialog.findViewById<View>(R.id.image) as ImageView
    context.loadVocabImage(img, pObj.imageName)

    val dialogButton = dialog.findViewById<View>(R.id.dialogButtonOK) as Button
    dialogButton.setOnClickListener { dialog.dismiss() }
    dialog.show()
}

/**
 * A shared global lesson index. It starts at 0, which matches no lesson in getLessonTitle or
 * getLessonFileName.
 */
var currentLesson = 0

/**
 * A width or height of zero or less loads the resource at its own size; otherwise override decodes
 * it at maxwidth by maxHeight pixels. A null button makes the !! throw inside the try, so nothing
 * loads and no error shows.
 */
fun loadImageButton(context: Context, img: ImageButton?, referenceId: Int, maxwidth: Int, maxHeight: Int) {
    try {
        if (maxwidth <= 0 || maxHeight <= 0) {
            Glide.with(context).load(referenceId)
                    .apply(
                            RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading))
                    .into(img!!)
        } else
            Glide.with(context).load(referenceId)
                    .apply(
                            RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading)
                                    .override(maxwidth, maxHeight)).into(img!!)
    }catch (e: Exception) { }
}

/**
 * Unlike loadImageButton, this always applies override with the given sizes, so callers must pass
 * real pixel sizes.
 */
fun loadImageView(context: Context, img: ImageView?, referenceId: Int, maxwidth: Int, maxHeight: Int) {
    try {
        Glide.with(context).load(referenceId)
                .apply(
                        RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading)
                                .override(maxwidth, maxHeight)).into(img!!)
    }catch (e: Exception) { }
}




/**
 * Returns count distinct values from start to end, both inclusive, in random order: the whole
 * range is shuffled and its first count values are copied. For start 1, end 5 and count 3, a
 * result could be [4, 1, 5]. count must not exceed end - start + 1, or list[i] throws
 * IndexOutOfBoundsException, and a negative count makes IntArray throw.
 */
fun randomIndices(start: Int, end: Int, count: Int): IntArray {
    val r = IntArray(count)
    val scope = start..end
    val list = scope.toMutableList()
    Collections.shuffle(list)
    for (i in 0 until count) {
        r[i] = list[i]
    }
    return r
}

/**
 * Shows a system AlertDialog with an empty title, the message and one positive button labelled
 * with the platform's yes string; the button only dismisses the dialog.
 */
fun showMessageDialog(context: Context, pMessage: String) {
    val alertDialog = android.app.AlertDialog.Builder(context)
    alertDialog.setTitle("")
    alertDialog.setMessage(pMessage)

    alertDialog.setPositiveButton(android.R.string.yes) { dialog, _ -> dialog.dismiss() }
    alertDialog.show()
}

/**
 * Builds the custom two-button dialog, shows it and returns it. The yes and no views get their
 * fonts here but no click handlers, so the caller must look them up on the returned dialog and
 * attach its own.
 */
fun showConfirmDialog(context: Context, title: String, message: String, dialogHeightInDP: Int): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    dialog.setContentView(R.layout.custom_dialog)

    val messageView = dialog.findViewById<View>(R.id.message) as TextView
    messageView.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", context)
    messageView.text = message

    val btnYes = dialog.findViewById<View>(R.id.btnYES) as TextView
    btnYes.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", context)

    val btnNo = dialog.findViewById<View>(R.id.btnNO) as TextView
    btnNo.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", context)

    // The requested height is converted from dp to pixels and written into relDialog's layout
    // params before show, so it applies on the first layout; for example, 150 dp at density 2.0
    // gives 300 px.
    val height = dpToPx(context, dialogHeightInDP)

    val rl = dialog.findViewById<View>(R.id.relDialog) as RelativeLayout
    val layoutParams = rl.layoutParams
    layoutParams.height = height
    // The window background is made transparent, so the default dialog frame does not show and
    // only the layout's own background is seen.
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.show()
    return dialog
}

/**
 * Uses the same custom dialog style with a single button. Here that button dismisses the dialog,
 * so the caller does not need to wire it.
 */
fun showInfoDialog(context: Context, message: String, dialogHeightInDP: Int): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    dialog.setContentView(R.layout.custom_info_dialog)

    val messageView = dialog.findViewById<View>(R.id.message) as TextView
    messageView.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", context)
    messageView.text = message

    val btnYes = dialog.findViewById<View>(R.id.btnYES) as TextView
    btnYes.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", context)
    val height = dpToPx(context, dialogHeightInDP)
    val rl = dialog.findViewById<View>(R.id.relDialog) as RelativeLayout
    val layoutParams = rl.layoutParams
    layoutParams.height = height
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


    btnYes.setOnClickListener { dialog.dismiss() }

    dialog.show()
    return dialog
}

/**
 * Fixed at 110 dp tall. Only the no button dismisses; the yes button gets a font but no handler,
 * so the caller must attach its action through the returned dialog.
 */
fun showUpgradeDialog(context: Context): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    dialog.setContentView(R.layout.dialog_upgrade)

    val messageView = dialog.findViewById<View>(R.id.message) as TextView
    messageView.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", context)


    val btnYes = dialog.findViewById<View>(R.id.btnYES) as TextView
    btnYes.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", context)

    val btnNo = dialog.findViewById<View>(R.id.btnNO) as TextView
    btnNo.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", context)
    val height = dpToPx(context, 110)
    val rl = dialog.findViewById<View>(R.id.relDialog) as RelativeLayout
    val layoutParams = rl.layoutParams
    layoutParams.height = height
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


    btnNo.setOnClickListener { dialog.dismiss() }

    dialog.show()
    return dialog
}

/**
 * Cuts the bitmap into a pieceCount by pieceCount grid, row by row, giving ids from 0 to
 * pieceCount² - 1 starting at the top left. A negative pieceCount leaves both loops empty, so the
 * list comes back empty.
 */
fun splitBitmap(bitmap: Bitmap, pieceCount: Int): ArrayList<PuzzlePiece> {
    val pieces = ArrayList<PuzzlePiece>()

    try {
        // piece sides: width and height each divided by pieceCount
        val pieceWidth = bitmap.width / pieceCount
        val pieceHeight = bitmap.height / pieceCount
        var yOffset = 0
        var pieceId = 0

        for (row in 0..<pieceCount) {
            var xOffset = 0
            for (col in 0..<pieceCount) {
                // The offsets grow by whole piece sizes, so offset plus piece size never passes
                // the bitmap's width or height.
                val piece = Bitmap.createBitmap(bitmap, xOffset, yOffset, pieceWidth, pieceHeight)
                pieces.add(PuzzlePiece(pieceId++, piece, false))
                xOffset += pieceWidth
            }
            yOffset += pieceHeight
        }
    } catch (e: Exception) {
        throw Exception("split error")
    }

    return pieces
}

/**
 * getTopicWords uses this loader for Fruits, both on its own and in the "-" merge.
 */
fun loadTopicWords(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

/**
 * Fills in the view's top-left corner in absolute screen pixels. The confetti functions subtract
 * two of these to get one view's position inside another.
 */
fun getViewScreenLocation(view: View): IntArray {
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    return location // location[0] = x, location[1] = y
}

fun splitWords(str: String): Array<String> {
    // Splits on runs of whitespace, so "a  b" gives two words. A leading space still yields an
    // empty first item: " a  b " gives ["", "a", "b"].
    return str.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }
        .toTypedArray() // dropLastWhile removes the trailing "" entries
}

fun readTopicWords(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

var enabled: Boolean = false
/**
 * Parses this string as HTML into styled text. From API 24 the legacy mode flag is passed, and
 * older versions use the one-argument call.
 */
fun String.toHTMLSpanned(): Spanned {
    val stringToConvert = this
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(stringToConvert, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(stringToConvert)
    }
}

/**
 * getTopicWords sends most topics here, among them Colors, Animals and Transport; the result is
 * the same as any other loader gives for the same name.
 */
fun getWordsForTopic(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

/**
 * Picks one random word from a random topic other than pExceptTopic, and tries to avoid any word
 * already in pExceptWords.
 */
fun pickRandomWordExcept(
    pContext: Context,
    pExceptTopic: String,
    pExceptWords: ArrayList<VocabWord>
): VocabWord? {
    val topics = ArrayList<String>()

    // Topic names come from the enum, lowercased with the default locale and trimmed;
    // getTopicWords accepts that form because it compares ignoring case.
    topics.addAll(TopicType.values().map { it.name.lowercase(Locale.getDefault()).trim() })

    // Only the first name equal to pExceptTopic, ignoring case, is removed. If nothing matches,
    // every topic stays eligible, including the one the caller wanted left out.
    for (i in topics.indices) {
        if (topics[i].equals(pExceptTopic, true)) {
            topics.removeAt(i)
            break
        }
    }

    val random = Random()
    // nextInt needs a positive bound, so at least one topic must remain after the removal.
    val randomIndexTopic = random.nextInt(topics.size)
    val pickedTopic = topics[randomIndexTopic]

    // getTopicWords throws for a name it has no branch for. The chosen topic's list comes back
    // sorted unless the topic is Numbers or Alphabet.
    val randomTopicWords = getTopicWords(pContext, pickedTopic)


    if (randomTopicWords != null) {
        var alreadyExistedInOptions = false
        var attemptCount = 0
        var randomIndexWord = 0
        // retry up to 10 times to avoid a word that is already in pExceptWords
        do {
            attemptCount++
            randomIndexWord = random.nextInt(randomTopicWords.size)
            val randomWord = randomTopicWords[randomIndexWord].word

            // Words are compared by text, ignoring case, so "Cat" in pExceptWords also blocks
            // "cat" from another topic.
            alreadyExistedInOptions = pExceptWords.any { it.word.equals(randomWord, true) }

        } while (alreadyExistedInOptions && attemptCount < 10)

        return randomTopicWords[randomIndexWord]

    } else {
        return null
    }

}

/**
 * Does the same conversion as toHTMLSpanned but as a plain function; the deprecation warning is
 * silenced only for the pre-API 24 call.
 */
fun textToSpanned(text: String): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
} else {
    @Suppress("DEPRECATION")
    Html.fromHtml(text)
}

fun fetchTopicWords(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

/**
 * Looks the name up among the app's drawables at run time. Resources.getIdentifier returns 0 when
 * no drawable has that name, so callers should check for 0 before using the id.
 */
fun getDrawableId(context: Context, name: String): Int {
    return context.resources.getIdentifier(name, "drawable", context.packageName)
}

/**
 * Left-pads with zeros to three digits: 7 gives "007", 42 gives "042", 123 stays "123", and 1234
 * keeps all four digits. A negative number counts as below 10, so -5 gives "00-5".
 */
fun padThreeDigits(i: Int): String {
    if (i < 10)
        return "00$i"
    else if (i < 100)
        return "0$i"
    else
        return "$i"
}

fun loadWordsOfTopic(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

private var progressTowardPoints = 0
/**
 * A read-only view of progressTowardPoints. Writes go through setPointProgress, and
 * awardPointsFromProgress lowers the value as it turns full blocks into points.
 */
val pointProgress: Int
    get() {
        return progressTowardPoints

    }

fun setPointProgress(value: Int) {
    progressTowardPoints = value
}

/**
 * TypedValue multiplies dp by the display density, and toInt truncates: 110 dp at density 2.75 is
 * 302.5, which gives 302 px.
 */
fun dpToPx(context: Context, dp: Int): Int {
    val metrics = context.resources.displayMetrics
    val px = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        metrics
    )

    return px.toInt()
}

fun readWordsOfTopic(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

/**
 * Ids 2 to 45 map to fixed picture names. Id 1 and any other id, including 0 and negatives, fall
 * back to "alien_1".
 */
fun getPictureName(id: Int): String {
    var picName = "alien_1" //default
    if (id == 2) picName = "ball_1"
    else if (id == 3) picName = "ball_2"
    else if (id == 4) picName = "cake_1"
    else if (id == 5) picName = "cake_2"
    else if (id == 6) picName = "cap"
    else if (id == 7) picName = "captain_america"
    else if (id == 8) picName = "carrot"
    else if (id == 9) picName = "cup_1"
    else if (id == 10) picName = "cup_2"
    else if (id == 11) picName = "helicopter"
    else if (id == 12) picName = "hotairballoon"
    else if (id == 13) picName = "house_1"
    else if (id == 14) picName = "house_2"
    else if (id == 15) picName = "ironman"
    else if (id == 16) picName = "kid_1"
    else if (id == 17) picName = "kid_2"
    else if (id == 18) picName = "kid_3"
    else if (id == 19) picName = "popsicle"
    else if (id == 20) picName = "superboy"
    else if (id == 21) picName = "supergirl_1"
    else if (id == 22) picName = "supergirl_2"
    else if (id == 23) picName = "supergirl"
    else if (id == 24) picName = "superman"
    else if (id == 25) picName = "xmas_ornament_ball_1"
    else if (id == 26) picName = "xmas_santa"
    else if (id == 27) picName = "xmas_tree"
    else if (id == 28) picName = "castle"
    else if (id == 29) picName = "clown"
    else if (id == 30) picName = "dragon"
    else if (id == 31) picName = "fairy"
    else if (id == 32) picName = "mushroom_house"
    else if (id == 33) picName = "princess"
    else if (id == 34) picName = "pumpkin_house"
    else if (id == 35) picName = "pumpkin"
    else if (id == 36) picName = "robot_1"
    else if (id == 37) picName = "robot_2"
    else if (id == 38) picName = "robot_3"
    else if (id == 39) picName = "spaceship_1"
    else if (id == 40) picName = "spaceship_2"
    else if (id == 41) picName = "witch"

    else if (id == 42) picName = "balloon"
    else if (id == 43) picName = "island_1"
    else if (id == 44) picName = "island"
    else if (id == 45) picName = "plane"

    return picName
}

fun getTopicWordList(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

/**
 * Ids 2 to 18 map to names, and any other id gives "bike". Every result gets the "s3_" prefix, so
 * 14 gives "s3_zeus" and 99 gives "s3_bike".
 */
fun getS3PictureName(id: Int): String {
    var picName = "bike" //default
    if (id == 2) picName = "boat"
    else if (id == 3) picName = "boy_1"
    else if (id == 4) picName = "car"
    else if (id == 5) picName = "egypt_1"
    else if (id == 6) picName = "egypt_2"
    else if (id == 7) picName = "flower_1"
    else if (id == 8) picName = "flower_2"
    else if (id == 9) picName = "flower_3"
    else if (id == 10) picName = "plant_1"
    else if (id == 11) picName = "plant_2"
    else if (id == 12) picName = "queen"
    else if (id == 13) picName = "witch"
    else if (id == 14) picName = "zeus"

    else if (id == 15) picName = "bag"
    else if (id == 16) picName = "kite"
    else if (id == 17) picName = "truck"
    else if (id == 18) picName = "vase"

    return "s3_$picName"
}

fun fetchWordsForTopic(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

/**
 * Wraps 52 enum values in app.vocab.Topic and returns them sorted by English title, ignoring case,
 * so the order of the adds below does not affect the result. Enum values not added here, such as
 * Landmarks and SolarSystem, never appear in the list.
 */
fun getAllTopics(): ArrayList<app.vocab.Topic> {
    val topics = ArrayList<app.vocab.Topic>()
    topics.add(app.vocab.Topic(TopicType.Alphabet))
    topics.add(app.vocab.Topic(TopicType.Numbers))
    topics.add(app.vocab.Topic(TopicType.Shapes))
    topics.add(app.vocab.Topic(TopicType.Colors))
    topics.add(app.vocab.Topic(TopicType.DaysOfWeek))
    topics.add(app.vocab.Topic(TopicType.Months))
    topics.add(app.vocab.Topic(TopicType.BodyParts))
    topics.add(app.vocab.Topic(TopicType.Family))
    topics.add(app.vocab.Topic(TopicType.Animals))
    topics.add(app.vocab.Topic(TopicType.Insects))
    topics.add(app.vocab.Topic(TopicType.Emotions))
    topics.add(app.vocab.Topic(TopicType.Fruits))
    topics.add(app.vocab.Topic(TopicType.Food))
    topics.add(app.vocab.Topic(TopicType.Drinks))
    topics.add(app.vocab.Topic(TopicType.Vegetables))
    topics.add(app.vocab.Topic(TopicType.Nature))
    topics.add(app.vocab.Topic(TopicType.Flowers))
    topics.add(app.vocab.Topic(TopicType.Transport))
    topics.add(app.vocab.Topic(TopicType.Technology))
    topics.add(app.vocab.Topic(TopicType.ClothesAndAccessories))
    topics.add(app.vocab.Topic(TopicType.Sport))
    topics.add(app.vocab.Topic(TopicType.Appliances))
    topics.add(app.vocab.Topic(TopicType.Bathroom))
    topics.add(app.vocab.Topic(TopicType.LivingRoom))
    topics.add(app.vocab.Topic(TopicType.Verbs))
    topics.add(app.vocab.Topic(TopicType.Occupations))
    topics.add(app.vocab.Topic(TopicType.School))
    topics.add(app.vocab.Topic(TopicType.Graduation))
    topics.add(app.vocab.Topic(TopicType.Places))
    topics.add(app.vocab.Topic(TopicType.Kitchen))
    topics.add(app.vocab.Topic(TopicType.Weather))
    topics.add(app.vocab.Topic(TopicType.Flags))
    topics.add(app.vocab.Topic(TopicType.Health))
    topics.add(app.vocab.Topic(TopicType.Medicine))
    topics.add(app.vocab.Topic(TopicType.Christmas))
    topics.add(app.vocab.Topic(TopicType.Easter))
    topics.add(app.vocab.Topic(TopicType.Halloween))
    topics.add(app.vocab.Topic(TopicType.MusicalInstruments))
    topics.add(app.vocab.Topic(TopicType.ChildrenBedroom))
    topics.add(app.vocab.Topic(TopicType.CleaningSupplies))
    topics.add(app.vocab.Topic(TopicType.Containers))
    topics.add(app.vocab.Topic(TopicType.SpecialEvents))
    topics.add(app.vocab.Topic(TopicType.Stationery))
    topics.add(app.vocab.Topic(TopicType.Tools))
    topics.add(app.vocab.Topic(TopicType.Landform))
    topics.add(app.vocab.Topic(TopicType.Camping))
    topics.add(app.vocab.Topic(TopicType.Winter))
    topics.add(app.vocab.Topic(TopicType.Plants))
    topics.add(app.vocab.Topic(TopicType.SeaAnimals))
    topics.add(app.vocab.Topic(TopicType.Toys))
    topics.add(app.vocab.Topic(TopicType.Shops))
    topics.add(app.vocab.Topic(TopicType.AmusementPark))

    // Titles are lowercased with the default locale and compared in String order. sortedWith keeps
    // equal titles in add order and returns a new list, which is then copied into an ArrayList.
    val sortedTopics = topics.sortedWith(Comparator { a1, a2 ->
        val s1: String = a1.englishTitle.lowercase(Locale.getDefault())
        val s2: String = a2.englishTitle.lowercase(Locale.getDefault())
        compareValues(s1, s2)
    })

    return ArrayList(sortedTopics)
}

fun loadTopicVocabulary(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

/**
 * Reports whether the new sign should show for this version name, reading the same preferences
 * file and key that saveNewSignFlag writes. A version with no saved value counts as true, so a new
 * version name shows the sign until the flag is saved as false.
 */
fun isNewSignShown(context: Context, versionName: String): Boolean {
    val prefs = context.getSharedPreferences("VocabCourseNewSign", Context.MODE_PRIVATE)

    val KEY_NAME = "VocabCourseNewSign_Value_$versionName"
    var value = true //default true ก่อน

    if (prefs.contains(KEY_NAME))
        value = prefs.getBoolean(KEY_NAME, true)

    return value


}

fun readTopicVocabulary(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

// Maps a topic name (compared without case) to the asset text file that holds its words; empty if no topic matches.
fun fileNameForTopic(topic: String): String {
    // Both sides are lowercased with the default locale, so case in the input does not matter.
    // Some file names differ from the topic name: Christmas gives "xmas.txt", Flags gives
    // "flags_all.txt" and School gives "schoolitems.txt". "-" and unknown names give the empty
    // string, which leaves parseEntryFile opening the bare "data/" path.
    return when (topic.lowercase(Locale.getDefault())) {
        Topic.Alphabet.name.lowercase(Locale.getDefault()) -> "alphabets.txt"
        Topic.AncientEgypt.name.lowercase(Locale.getDefault()) -> "ancient_egypt.txt"
        Topic.AncientGreece.name.lowercase(Locale.getDefault()) -> "ancient_greece.txt"
        Topic.AmusementPark.name.lowercase(Locale.getDefault()) -> "amusement_park.txt"
        Topic.Animals.name.lowercase(Locale.getDefault()) -> "animals.txt"
        Topic.Appliances.name.lowercase(Locale.getDefault()) -> "appliances.txt"
        Topic.Bathroom.name.lowercase(Locale.getDefault()) -> "bathroom.txt"
        Topic.BodyParts.name.lowercase(Locale.getDefault()) -> "bodyparts.txt"
        Topic.Camping.name.lowercase(Locale.getDefault()) -> "camping.txt"
        Topic.ChildrenBedroom.name.lowercase(Locale.getDefault()) -> "children_bedroom.txt"
        Topic.Christmas.name.lowercase(Locale.getDefault()) -> "xmas.txt"
        Topic.CleaningSupplies.name.lowercase(Locale.getDefault()) -> "cleaning_supplies.txt"
        Topic.ClothesAndAccessories.name.lowercase(Locale.getDefault()) -> "clothes.txt"
        Topic.Colors.name.lowercase(Locale.getDefault()) -> "colors.txt"
        Topic.Containers.name.lowercase(Locale.getDefault()) -> "containers.txt"
        Topic.DailyRoutines.name.lowercase(Locale.getDefault()) -> "daily_routines.txt"
        Topic.DaysOfWeek.name.lowercase(Locale.getDefault()) -> "daysofweek.txt"
        Topic.Drinks.name.lowercase(Locale.getDefault()) -> "drinks.txt"
        Topic.Easter.name.lowercase(Locale.getDefault()) -> "easter.txt"
        Topic.Emotions.name.lowercase(Locale.getDefault()) -> "emotions.txt"
        Topic.Family.name.lowercase(Locale.getDefault()) -> "family.txt"
        Topic.FairyTales.name.lowercase(Locale.getDefault()) -> "fairy_tales.txt"
        Topic.Flags.name.lowercase(Locale.getDefault()) -> "flags_all.txt"
        Topic.Flowers.name.lowercase(Locale.getDefault()) -> "flowers.txt"
        Topic.Food.name.lowercase(Locale.getDefault()) -> "food.txt"
        Topic.Fruits.name.lowercase(Locale.getDefault()) -> "fruits.txt"
        Topic.Graduation.name.lowercase(Locale.getDefault()) -> "graduation.txt"
        Topic.Halloween.name.lowercase(Locale.getDefault()) -> "halloween.txt"
        Topic.Health.name.lowercase(Locale.getDefault()) -> "health.txt"
        Topic.HealthyBreakfast.name.lowercase(Locale.getDefault()) -> "healthy_breakfast.txt"
        Topic.Insects.name.lowercase(Locale.getDefault()) -> "insects.txt"
        Topic.Kitchen.name.lowercase(Locale.getDefault()) -> "kitchen.txt"
        Topic.Landform.name.lowercase(Locale.getDefault()) -> "landform.txt"
        Topic.Landmarks.name.lowercase(Locale.getDefault()) -> "landmarks.txt"
        Topic.LivingRoom.name.lowercase(Locale.getDefault()) -> "livingroom.txt"
        Topic.Medicine.name.lowercase(Locale.getDefault()) -> "medicine.txt"
        Topic.Months.name.lowercase(Locale.getDefault()) -> "months.txt"
        Topic.MusicalInstruments.name.lowercase(Locale.getDefault()) -> "music_instruments.txt"
        Topic.Nature.name.lowercase(Locale.getDefault()) -> "nature.txt"
        Topic.Numbers.name.lowercase(Locale.getDefault()) -> "numbers.txt"
        Topic.Occupations.name.lowercase(Locale.getDefault()) -> "occupations.txt"
        Topic.PartsOfHorse.name.lowercase(Locale.getDefault()) -> "parts_of_horse.txt"
        Topic.Places.name.lowercase(Locale.getDefault()) -> "places.txt"
        Topic.Plants.name.lowercase(Locale.getDefault()) -> "plants.txt"
        Topic.PrepositionsOfPlace.name.lowercase(Locale.getDefault()) -> "prepositions.txt"
        Topic.School.name.lowercase(Locale.getDefault()) -> "schoolitems.txt"
        Topic.SeaAnimals.name.lowercase(Locale.getDefault()) -> "sea_animals.txt"
        Topic.Shapes.name.lowercase(Locale.getDefault()) -> "shapes.txt"
        Topic.Shops.name.lowercase(Locale.getDefault()) -> "shops.txt"
        Topic.SolarSystem.name.lowercase(Locale.getDefault()) -> "solar_system.txt"
        Topic.Sport.name.lowercase(Locale.getDefault()) -> "sports.txt"
        Topic.SpecialEvents.name.lowercase(Locale.getDefault()) -> "special_events.txt"
        Topic.Stationery.name.lowercase(Locale.getDefault()) -> "stationery.txt"
        Topic.SummerTime.name.lowercase(Locale.getDefault()) -> "summer_time.txt"
        Topic.Technology.name.lowercase(Locale.getDefault()) -> "technology.txt"
        Topic.Tools.name.lowercase(Locale.getDefault()) -> "tools.txt"
        Topic.Toys.name.lowercase(Locale.getDefault()) -> "toys.txt"
        Topic.Transport.name.lowercase(Locale.getDefault()) -> "transport.txt"
        Topic.Vegetables.name.lowercase(Locale.getDefault()) -> "vegetables.txt"
        Topic.Verbs.name.lowercase(Locale.getDefault()) -> "verbs.txt"
        Topic.Weather.name.lowercase(Locale.getDefault()) -> "weather.txt"
        Topic.Winter.name.lowercase(Locale.getDefault()) -> "winter.txt"
        else -> ""
    }
}

// Every full block of this many counted units turns into one point.
private const val MAX_IMAGE_NUM = 120

fun loadTopicWords2(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

/**
 * Returns true only if every listed permission is granted, and stops at the first one that is not.
 * Below API 23, permissions are granted at install time, so the check is skipped and true is
 * returned; true is also returned when no permission is passed.
 */
fun hasPermissions(context: Context, vararg permissions: String): Boolean {
    var granted = true
    if (Build.VERSION.SDK_INT >= 23) {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false
                break
            }
        }
    }
    return granted
}

/**
 * Decodes images/vocab/<imageName>.png from assets into a full-size Bitmap. A missing file, an
 * open error and data that BitmapFactory cannot decode (where it returns null) all end in the same
 * Exception with the message "Image not exists", so callers cannot tell them apart.
 */
@Throws(Exception::class)
fun loadVocabImage(context: Context, imageName:String):Bitmap {
    val assetManager = context.assets
    return try {
        BitmapFactory.decodeStream(assetManager.open("images/vocab/" + imageName + ".png"))
            ?: throw Exception("Image not exists")
    } catch (e: Exception) {
        throw Exception("Image not exists")
    }
}

/**
 * Waits 1000 ms, then plays a 600 ms Tada with an accelerate-decelerate curve. repeat(0) plays it
 * once per run, and the listener starts the same animator again each time it ends, so the effect
 * does not stop by itself.
 */
fun playTadaOnce(view: View) {
    try {
        YoYo.with(Techniques.Tada)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(1000)
            .duration(600)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // Restart when finished so the animation keeps looping.
                    try {
                        animation.start()
                    } catch (e: Exception) {}
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            }).playOn(view)
    } catch (e: Exception) {}
}

/**
 * Bursts 100 small circles in all directions from the center of posCenterOf, each living 500 ms.
 * The position is relative to konfettiView: with konfettiView at screen (0, 200) and a 200x80 view
 * at (100, 500), the burst starts at (100 - 0 + 100, 500 - 200 + 40) = (200, 340).
 */
fun shootConfetti(context: Context, konfettiView: KonfettiView, posCenterOf: View) {
    try {
        // Each getViewScreenLocation call measures the view again, and times(1f) turns the Int
        // pixels into the Float values that setPosition takes.
        val w1 = getViewScreenLocation(konfettiView)[0].times(1f)
        val h1 = getViewScreenLocation(konfettiView)[1].times(1f)
        val w2 = getViewScreenLocation(posCenterOf)[0].times(1f)
        val h2 = getViewScreenLocation(posCenterOf)[1].times(1f)
        // posCenterOf.width/2 is integer division, so an odd width loses half a pixel before it is
        // added.
        konfettiView.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN)
            .setDirection(0.0, 359.0)
            .setSpeed(4f, 8f)
            .setFadeOutEnabled(true)
            .setTimeToLive(500L)
            .addShapes(Shape.Circle)
            .addSizes(Size(12), Size(16, 6f))
            .setPosition(w2 -w1+posCenterOf.width/2, h2 -h1+posCenterOf.height/2)
            .burst(100)
    } catch (e: Exception) {}
}

/**
 * Uses the same looping pattern as playTadaOnce but with Bounce: a 2000 ms delay and a 400 ms
 * play, restarted from its end listener.
 */
fun playBounceAnimation(view: View) {
    try {
        YoYo.with(Techniques.Bounce)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(2000)
            .duration(400)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // Restart when finished so the animation keeps looping.
                    try {
                        animation.start()
                    } catch (e: Exception) {}
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            }).playOn(view)
    } catch (e: Exception) {}
}

/**
 * Gives the same centered burst as shootConfetti, with two more colors and particles that live
 * 2000 ms instead of 500 ms.
 */
fun showLargeConfetti(context: Context, konfettiView: KonfettiView, posCenterOf: View) {
    try {
        val w1 = getViewScreenLocation(konfettiView)[0].times(1f)
        val h1 = getViewScreenLocation(konfettiView)[1].times(1f)
        val w2 = getViewScreenLocation(posCenterOf)[0].times(1f)
        val h2 = getViewScreenLocation(posCenterOf)[1].times(1f)
        konfettiView.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN, Color.WHITE, Color.RED)
            .setDirection(0.0, 359.0)
            .setSpeed(4f, 8f)
            .setFadeOutEnabled(true)
            .setTimeToLive(2000L)
            .addShapes(Shape.Circle)
            .addSizes(Size(12), Size(16, 6f))
            .setPosition(w2 -w1+posCenterOf.width/2, h2 -h1+posCenterOf.height/2)
            .burst(100)
    } catch (e: Exception) {}
}

/**
 * The "-" merge starts its list from this loader's Numbers result and appends the other topics to
 * it, so that list grows in place.
 */
fun loadTopicData(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

/**
 * repeat(-1) asks the library to repeat the 1000 ms Tada without end and with no start delay.
 * There is no listener here, because the library's own repeat does the looping.
 */
fun loopTadaAnimation(view: View) {
    try {
        YoYo.with(Techniques.Tada)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1000)
            .repeat(-1)
            .playOn(view)
    } catch (e: Exception) {}
}

/**
 * A centered burst like shootConfetti, with the speed range, lifetime in ms, single circle size
 * and particle count chosen by the caller.
 */
fun launchConfettiCustom(context: Context, konfettiView: KonfettiView, posCenterOf: View,
                         speedMin: Float, speedMax: Float, duration:Long, shapeSize: Int, emitAmount: Int){
    try {
        val w1 = getViewScreenLocation(konfettiView)[0].times(1f)
        val h1 = getViewScreenLocation(konfettiView)[1].times(1f)
        val w2 = getViewScreenLocation(posCenterOf)[0].times(1f)
        val h2 = getViewScreenLocation(posCenterOf)[1].times(1f)
        konfettiView.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN)
            .setDirection(0.0, 359.0)
            .setSpeed(speedMin, speedMax)
            .setFadeOutEnabled(true)
            .setTimeToLive(duration)
            .addShapes(Shape.Circle)
            .addSizes(Size(shapeSize))
            .setPosition(w2 -w1+posCenterOf.width/2, h2 -h1+posCenterOf.height/2)
            .burst(emitAmount)
    } catch (e: Exception) {}
}

/**
 * The completion listener releases the player after playback, so the same MediaPlayer cannot be
 * started again. Anything thrown by start is swallowed.
 */
fun preparePlayer(player: MediaPlayer) {
    try {
        // Callers pass players from MediaPlayer.create, which are already prepared: start at once.
        player.setOnCompletionListener { mp -> mp.release() }
        player.start()
    } catch (e: Exception) {}
}

fun awardPointsFromProgress(context: Context) {
    try {
        var points = ScoreStore.getPoints(context)
        // Each full block of MAX_IMAGE_NUM moves into points and the remainder stays in
        // progressTowardPoints. For example, 250 becomes 2 points with 10 left over. A count below the block
        // size, or a negative one, adds nothing.
        while (progressTowardPoints >=MAX_IMAGE_NUM){
            progressTowardPoints -= MAX_IMAGE_NUM
            points += 1
        }
        // Points are written back even when no block was completed, so ScoreStore then receives
        // the unchanged total.
        ScoreStore.setPoints(context, points)
    } catch (e: Exception) {}
}

/**
 * getTopicWords uses this loader only for PartsOfHorse, which is not part of the "-" merge.
 */
fun loadTopicContent(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

/**
 * Streams squares and circles from a strip just above the top edge: x spans -50 to width + 50 and
 * y is fixed at -50, so particles start outside the view. It emits 200 particles per second for
 * 3000 ms, and each lives 4000 ms. Before layout the width is 0, so the strip only spans -50 to
 * 50.
 */
fun rainConfettiLong(konfettiView: KonfettiView) {
    try {
        konfettiView.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.CYAN)
            .setDirection(0.0, 359.0)
            .setSpeed(6f, 8f)
            .setFadeOutEnabled(true)
            .setTimeToLive(4000L)
            .addShapes(Shape.Square, Shape.Circle)
            .addSizes(Size(12))
            .setPosition(-50f, konfettiView.width +50f, -50f, -50f)
            .streamFor(200, 3000L)
    } catch (e: Exception) {}
}

/**
 * Trims every character up to the space code, which covers spaces, tabs and line breaks, then
 * uppercases the first letter with the default locale: "  hola mundo " gives "Hola mundo". An
 * empty or all-blank string makes substring(0, 1) throw StringIndexOutOfBoundsException.
 */
fun capitalize(pSentence:String):String {
    return pSentence.trim { it <= ' ' }.substring(0, 1).uppercase(Locale.getDefault()) + pSentence.trim { it <= ' ' }.substring(1)}

fun loadTopicRecords(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

/**
 * A shorter version of rainConfettiLong: 100 particles per second for 1200 ms, each living 2000
 * ms.
 */
fun rainConfettiShort(konfettiView: KonfettiView) {
    try {
        konfettiView.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.CYAN)
            .setDirection(0.0, 359.0)
            .setSpeed(6f, 8f)
            .setFadeOutEnabled(true)
            .setTimeToLive(2000L)
            .addShapes(Shape.Square, Shape.Circle)
            .addSizes(Size(12))
            .setPosition(-50f, konfettiView.width +50f, -50f, -50f)
            .streamFor(100, 1200L)
    } catch (e: Exception) {}
}

/**
 * Performs a stable partition: words whose text matches any passed word, ignoring case, move to
 * the end, and both groups keep their order. With data [a, b, c, d] and passedWords ["B", "d"],
 * the result is [a, c, b, d].
 */
fun moveMatchedToEnd(passedWords: ArrayList<String>,
                     data: ArrayList<VocabWord>): ArrayList<VocabWord> {
    // When nothing is passed, or the passed count is not smaller than data's size, the same data
    // instance comes back unchanged; only the other path builds a new list.
    if (passedWords.size>0 && passedWords.size < data.size ) {
        val result = ArrayList<VocabWord>()
        try {
            val unmatchedItems = ArrayList<VocabWord>()
            val matchedItems = ArrayList<VocabWord>()
            for (item in data) {
                val itemWord = item.word
                var passed = false
                for (word in passedWords) {
                    if (word.equals(itemWord, true)) {
                        passed = true
                        break
                    }
                }
                if (!passed) unmatchedItems.add(item)
                else matchedItems.add(item)
            }
            result.addAll(unmatchedItems)
            result.addAll(matchedItems)
        } catch (e: Exception) {}
        // If anything in the try throws, result may be empty or only partly filled, and that list
        // is still returned.
        return result
    }
    return data
}

/**
 * Entries with useSpeech false play audio/<audioFile>.mp3 through the given player. The rest are
 * spoken from their word text by TTS, and then the player is not touched. With speech on and a
 * null engine, nothing happens.
 */
fun playWordSound(context: Context, obj: VocabWord, speech: TextToSpeech?, player: MediaPlayer) {
    try {
        if(!obj.useSpeech) playAudioFromAssets(context, obj.audioFile, player)
        else if (speech!=null) speakText(obj.word, speech)
    } catch (e: Exception) {}
}

/**
 * A Float overload with its arguments in the reverse order of dpToPx(context, dp); it truncates in
 * the same way.
 */
fun dpToPx(dp: Float, context: Context): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        context.resources.displayMetrics).toInt()
}

/**
 * getTopicWords uses this loader only for PrepositionsOfPlace, which is not part of the "-" merge.
 */
fun loadTopicPhrases(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

/**
 * Plays audio/<fileName lowercased>.mp3, so "Gato" reads audio/gato.mp3. openFd works only on
 * assets stored uncompressed, and the offset and length pick this file out of the APK. The player
 * must be fresh: it is released when playback ends, and setDataSource on a player that already has
 * a source throws, which the catch hides.
 */
fun playAudioFromAssets(context: Context, fileName: String, player: MediaPlayer) {
    try {
        val fd = context.assets.openFd(
            "audio/"+fileName.lowercase(Locale.getDefault())+".mp3")
        player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        // Closing the descriptor right after setDataSource is allowed because the player keeps its
        // own reference. prepareAsync returns at once, and the prepared listener starts playback
        // when preparation finishes.
        fd.close()
        player.prepareAsync()
        player.setOnCompletionListener { mp -> mp.release() }
        player.setOnPreparedListener { mp -> mp.start() }
    }catch (e: Exception){}
}

/**
 * Works like dpToPx but with the sp unit, which also applies the user's font scale.
 */
fun spToPx(sp: Float, context: Context): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        sp,
        context.resources.displayMetrics).toInt()
}

/**
 * The same as playAudioFromAssets, but the caller names the folder: folder "sfx" and name "Win"
 * read sfx/win.mp3.
 */
fun playAudioFromFolder(context: Context, fileName: String, folder:String, player: MediaPlayer) {
    try {
        val fd = context.assets.openFd(
            folder+"/"+fileName.lowercase(Locale.getDefault())+".mp3")
        player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        fd.close()
        player.prepareAsync()
        player.setOnCompletionListener { mp -> mp.release() }
        player.setOnPreparedListener { mp -> mp.start() }
    }catch (e: Exception){}
}

/**
 * Returns 5 for Alphabet, 11 for DaysOfWeek, Easter and DailyRoutines, and 12 for any other name,
 * unknown ones included. The match ignores case.
 */
fun getTopicCode(topic: String):Int{
    return when(topic.lowercase(Locale.getDefault())){
        Topic.Alphabet.name.lowercase(Locale.getDefault())-> 5
        Topic.DaysOfWeek.name.lowercase(Locale.getDefault())-> 11
        Topic.Easter.name.lowercase(Locale.getDefault())-> 11
        Topic.DailyRoutines.name.lowercase(Locale.getDefault())-> 11
        else -> 12
    }
}

private val bounceInLeft: Techniques = Techniques.BounceInLeft
private val bounceInRight: Techniques = Techniques.BounceInRight


// Functions that read vocabulary, expression, topic, fable and avatar data from the app's
// assets and local files.
fun loadExpressions(context: Context, lessonIndex: Int): ArrayList<ExpressionEntry> {
  // Reads one expression lesson in which each line holds text|word|subWord|imageName. The asset is
  // opened before the try, so a missing file throws straight to the caller, while later failures
  // still close the reader in finally.
  val list = ArrayList<ExpressionEntry>()
  val inputStream: InputStream =
    context.getAssets().open("data/expression_course/" + getLessonFileName(lessonIndex))
  val inputStreamReader = InputStreamReader(inputStream, Charsets.UTF_8)
  val bufferedReader = BufferedReader(inputStreamReader, 8192)
  try {
    for (line: String in bufferedReader.readLines()) {
      // The length check runs on the untrimmed line, so a line of only spaces is kept; trimmed to
      // "", it splits into one field and fields.get(1) throws IndexOutOfBoundsException. A line
      // with fewer than four fields throws the same way.
      if (line.length > 0
          && !line.trim().startsWith("//")
      ) {
        // split by |
        val fields: List<String> = line.trim().split("|")
        val text: String = fields.get(0).trim()
        val word: String = fields.get(1).trim()
        val subWord: String = fields.get(2).trim()
        val imageName: String = fields.get(3).trim()
        list.add(ExpressionEntry(text, word, subWord, 0, imageName))
      }
    }

  } finally {
    bufferedReader.close()
  }

  return list
}

fun loadTopicItems(pActivity: Context, topic: String): ArrayList<VocabWord> {
  val fName: String = fileNameForTopic(topic)
  return parseEntryFile(pActivity, fName, topic)
}

fun loadTopicEntries(pActivity: Context, topic: String): ArrayList<VocabWord> {
  val fName: String = fileNameForTopic(topic)
  return parseEntryFile(pActivity, fName, topic)
}

fun loadQuizExpressions(context: Context, lessonIndex: Int): ArrayList<ExpressionEntry> {
  // Reads a lesson's quiz file, which is the lesson file name with ".q" added: lesson 2 reads
  // data/expression_course/2_greetings.txt.q. Only the first field of each line is kept, and word,
  // subWord and image are left empty.
  val list = ArrayList<ExpressionEntry>()
  val inputStream: InputStream =
    context.getAssets().open("data/expression_course/" + getLessonFileName(lessonIndex) + ".q")
  val inputStreamReader = InputStreamReader(inputStream, Charsets.UTF_8)
  val bufferedReader = BufferedReader(inputStreamReader, 8192)
  try {
    for (line: String in bufferedReader.readLines()) {
      if (line.length > 0
          && !line.trim().startsWith("//")
      ) {
        // split by |
        val fields: List<String> = line.trim().split("|")
        val text: String = fields.get(0).trim()
        list.add(ExpressionEntry(text, "", "", 0, ""))
      }
    }

  } finally {
    bufferedReader.close()
  }

  return list
}

fun loadTopicList(pActivity: Context, topic: String): ArrayList<VocabWord> {
  val fName: String = fileNameForTopic(topic)
  return parseEntryFile(pActivity, fName, topic)
}

fun loadTopicSet(pActivity: Context, topic: String): ArrayList<VocabWord> {
  val fName: String = fileNameForTopic(topic)
  return parseEntryFile(pActivity, fName, topic)
}

/**
 * Loads the vocabulary course for the given lesson from a built-in asset file.
 * An unknown lesson index falls back to an empty file name.
 */
fun loadVocabCourse(context: Context, lessonIndex: Int): ArrayList<VocabWord> {
  // Lessons 1 to 80 each map to one asset under data/vocab_course/. 74 and 75 are listed out of
  // order, which has no effect because when matches by value.
  val name: String =
    when (lessonIndex) {
      1 -> "colors_1.txt"
      2 -> "colors_2.txt"
      3 -> "animals_1.txt"
      4 -> "shapes_1.txt"
      5 -> "shapes_2.txt"
      6 -> "bodyparts.txt"
      7 -> "daysofweek.txt"
      8 -> "months.txt"
      9 -> "food_1.txt"
      10 -> "fruits_1.txt"
      11 -> "fruits_2.txt"
      12 -> "food_2.txt"
      13 -> "clothes_1.txt"
      14 -> "drinks.txt"
      15 -> "emotions.txt"
      16 -> "family.txt"
      17 -> "animals_2.txt"
      18 -> "clothes_2.txt"
      19 -> "fruits_3.txt"
      20 -> "appliances.txt"
      21 -> "clothes_3.txt"
      22 -> "kitchen_1.txt"
      23 -> "animals_3.txt"
      24 -> "kitchen_2.txt"
      25 -> "bathroom.txt"
      26 -> "livingroom.txt"
      27 -> "halloween.txt"
      28 -> "insects.txt"
      29 -> "animals_4.txt"
      30 -> "nature_1.txt"
      31 -> "nature_3.txt"
      32 -> "nature_2.txt"
      33 -> "places_1.txt"
      34 -> "places_2.txt"
      35 -> "animals_5.txt"
      36 -> "school_1.txt"
      37 -> "school_2.txt"
      38 -> "sea_animals.txt"
      39 -> "summer_time.txt"
      40 -> "weather.txt"
      41 -> "technology_1.txt"
      42 -> "technology_2.txt"
      43 -> "transport.txt"
      44 -> "vegetables_1.txt"
      45 -> "vegetables_2.txt"
      46 -> "verbs_1.txt"
      47 -> "verbs_2.txt"
      48 -> "xmas.txt"
      49 -> "easter.txt"
      50 -> "graduation.txt"
      51 -> "health.txt"
      52 -> "occupations_1.txt"
      53 -> "occupations_2.txt"
      54 -> "sports_1.txt"
      55 -> "sports_2.txt"
      56 -> "musical_instruments_1.txt"
      57 -> "musical_instruments_2.txt"
      58 -> "medicine.txt"
      59 -> "flags_1.txt"
      60 -> "flags_2.txt"
      61 -> "landmarks.txt"
      62 -> "healthy_breakfast.txt"
      63 -> "fairy_tales_1.txt"
      64 -> "fairy_tales_2.txt"
      65 -> "children_bedroom.txt"
      66 -> "cleaning_supplies.txt"
      67 -> "containers.txt"
      68 -> "special_events.txt"
      69 -> "tools_1.txt"
      70 -> "tools_2.txt"
      71 -> "camping_1.txt"
      72 -> "camping_2.txt"
      73 -> "winter.txt"
      75 -> "plants_2.txt"
      74 -> "plants_1.txt"
      76 -> "toys_1.txt"
      77 -> "toys_2.txt"
      78 -> "shops.txt"
      79 -> "amusement_park_1.txt"
      80 -> "amusement_park_2.txt"
      else -> ""
    }
  // parseVisibleEntryFile drops lines flagged as hidden, and the file name, such as
  // "colors_1.txt", becomes each word's topic.
  return parseVisibleEntryFile(context, "vocab_course/" + name, name)
}

fun loadTopicList2(pActivity: Context, topic: String): ArrayList<VocabWord> {
  val fName: String = fileNameForTopic(topic)
  return parseEntryFile(pActivity, fName, topic)
}

fun loadTopicSet2(pActivity: Context, topic: String): ArrayList<VocabWord> {
  val fName: String = fileNameForTopic(topic)
  return parseEntryFile(pActivity, fName, topic)
}

fun loadFableList(context: Context): ArrayList<CountryInfo> {
  // Parses data/fables/_fables_list.txt as id|title|imageName|fileId into CountryInfo records. The
  // id must be an integer after trimming, or toInt throws NumberFormatException; the reader is
  // closed in finally either way.
  val list = ArrayList<CountryInfo>()
  val inputStream: InputStream = context.getAssets().open("data/fables/_fables_list.txt")
  val inputStreamReader = InputStreamReader(inputStream, Charsets.UTF_8)
  val bufferedReader = BufferedReader(inputStreamReader, 8192)
  try {
    for (line: String in bufferedReader.readLines()) {
      if (line.length > 0
          && !line.trim().startsWith("//")
      ) {
        // split by |
        val fields: List<String> = line.trim().split("|")
        val id: Int = fields.get(0).trim().toInt()
        val title: String = fields.get(1).trim()
        val imageName: String = fields.get(2).trim()
        val fileId: String = fields.get(3).trim()
        list.add(CountryInfo(id, title, imageName, fileId))
      }
    }

  } finally {
    bufferedReader.close()
  }

  return list
}

fun loadTopicGroups(pActivity: Context, topic: String): ArrayList<VocabWord> {
  val fName: String = fileNameForTopic(topic)
  return parseEntryFile(pActivity, fName, topic)
}

fun loadTopicCards(pActivity: Context, topic: String): ArrayList<VocabWord> {
  val fName: String = fileNameForTopic(topic)
  return parseEntryFile(pActivity, fName, topic)
}

fun loadTopicCards2(pActivity: Context, topic: String): ArrayList<VocabWord> {
  val fName: String = fileNameForTopic(topic)
  return parseEntryFile(pActivity, fName, topic)
}

/**
 * Reads a file from the app's private directory (filesDir).
 * Returns null if the file doesn't exist or can't be read.
 */
fun readLocalFileLines(context: Context, pFileName: String): List<String>? {
  try {
    // Build the full path to the file
    val filePath: String = context.getFilesDir().getPath() + File.separator + pFileName
    // File.readLines decodes the file as UTF-8 and loads every line into memory at once.
    val file = File(filePath)
    // Read all lines from the file and return them as a list
    return file.readLines()
  } catch (e: Exception) {
    return null
  }
}

/**
 * Builds the 37 selectable avatars in number order. Each label is one that toAvatarResourceName
 * turns into the same drawable name given here.
 */
fun getAvatarOptions(): ArrayList<AvatarItem> {
  val list = ArrayList<AvatarItem>()
  list.add(AvatarItem("avatar 1", "avatar_1"))
  list.add(AvatarItem("avatar 2", "avatar_2"))
  list.add(AvatarItem("avatar 3", "avatar_3"))
  list.add(AvatarItem("avatar 4", "avatar_4"))
  list.add(AvatarItem("avatar 5", "avatar_5"))
  list.add(AvatarItem("avatar 6", "avatar_6"))
  list.add(AvatarItem("avatar 7", "avatar_7"))
  list.add(AvatarItem("avatar 8", "avatar_8"))
  list.add(AvatarItem("avatar 9", "avatar_9"))
  list.add(AvatarItem("avatar 10", "avatar_10"))
  list.add(AvatarItem("avatar 11", "avatar_11"))
  list.add(AvatarItem("avatar 12", "avatar_12"))
  list.add(AvatarItem("avatar 13", "avatar_13"))
  list.add(AvatarItem("avatar 14", "avatar_14"))
  list.add(AvatarItem("avatar 15", "avatar_15"))
  list.add(AvatarItem("avatar 16", "avatar_16"))
  list.add(AvatarItem("avatar 17", "avatar_17"))
  list.add(AvatarItem("avatar 18", "avatar_18"))
  list.add(AvatarItem("avatar 19", "avatar_19"))
  list.add(AvatarItem("avatar 20", "avatar_20"))
  list.add(AvatarItem("avatar 21", "avatar_21"))
  list.add(AvatarItem("avatar 22", "avatar_22"))
  list.add(AvatarItem("avatar 23", "avatar_23"))
  list.add(AvatarItem("avatar 24", "avatar_24"))
  list.add(AvatarItem("avatar 25", "avatar_25"))
  list.add(AvatarItem("avatar 26", "avatar_26"))
  list.add(AvatarItem("avatar 27", "avatar_27"))
  list.add(AvatarItem("avatar 28", "avatar_28"))
  list.add(AvatarItem("avatar 29", "avatar_29"))
  list.add(AvatarItem("avatar 30", "avatar_30"))
  list.add(AvatarItem("avatar 31", "avatar_31"))
  list.add(AvatarItem("avatar 32", "avatar_32"))
  list.add(AvatarItem("avatar 33", "avatar_33"))
  list.add(AvatarItem("avatar 34", "avatar_34"))
  list.add(AvatarItem("avatar 35", "avatar_35"))
  list.add(AvatarItem("avatar 36", "avatar_36"))
  list.add(AvatarItem("avatar 37", "avatar_37"))
  return list
}

// Top-level functions that read vocabulary lists and entries from the app's assets, save the
// new-sign flag, and load images and ad sizes.
fun loadJohnyList(context: Context): ArrayList<CountryInfo> {
    // Reads data/johny/_list.txt as an integer id followed by three text fields into CountryInfo.
    // use closes the reader even when a line fails to parse.
    val list = ArrayList<CountryInfo>()
    BufferedReader(
        InputStreamReader(
            context.assets.open("data/johny/_list.txt"),
            Charsets.UTF_8
        )
    ).use { reader ->
        for (raw in reader.readLines()) {
            val line = raw.trim()
            // The empty test is on the raw line, so a line of only spaces passes it and then fails
            // at parts[1].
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
 * This is the shared parser behind every topic loader. Each line is id|vocab|english|spanish,
 * optionally followed by a hidden flag and a pl=<plural> option: "12|gato|cat|gato|0|pl=gatos"
 * gives a visible word with plural "gatos". Hidden words stay in the list; parseVisibleEntryFile
 * is the variant that drops them.
 */
fun parseEntryFile(context: Context, fileName: String, topic: String): ArrayList<VocabWord> {
    val list = ArrayList<VocabWord>()
    // The path is data/<fileName>, so an empty name from fileNameForTopic opens just "data/". use
    // closes the reader when reading ends or throws.
    BufferedReader(InputStreamReader(context.assets.open("data/$fileName"), Charsets.UTF_8)).use { reader ->
        for (raw in reader.readLines()) {
            val line = raw.trim()
            // The blank test is on the raw line and the comment test on the trimmed line. A line
            // of spaces is therefore not skipped and throws at parts[1], as does any line with
            // fewer than four fields.
            if (raw.isEmpty() || line.startsWith("//")) continue
            val parts = line.split("|")
            val id = parts[0].trim()
            val vocab = parts[1].trim()
            val english = parts[2].trim()
            val spanish = parts[3].trim()
            val w = VocabWord(context, id, vocab, english, spanish)
            w.topic = topic
            // Only "1" marks the word hidden; "0", "yes" or any other value leaves it visible.
            if (parts.size >= 5) w.isHidden = parts[4].trim().equals("1", true)
            if (parts.size >= 6) {
                val options = parts[5].trim().split("&")
                for (option in options) {
                    // Options are split on '&', and each option on '='. Only a "pl" key is used,
                    // and other keys are ignored whatever their form. Its value is not trimmed, so
                    // "pl= gatos" keeps the leading space, and a "pl" option with no '=' makes
                    // keyValue[1] throw.
                    val keyValue = option.split("=")
                    if (keyValue[0].trim().equals("pl", true)) w.plural = keyValue[1]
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

/**
 * Uses the same line format and parsing as parseEntryFile, but hidden words are left out, so the
 * list can be shorter than the file's count of entry lines.
 */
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
            w.topic = topic
            if (parts.size >= 5) w.isHidden = parts[4].trim().equals("1", true)
            if (parts.size >= 6) {
                val options = parts[5].trim().split("&")
                for (option in options) {
                    val keyValue = option.split("=")
                    if (keyValue[0].trim().equals("pl", true)) w.plural = keyValue[1]
                }
            }
            if (!w.isHidden) {
                list.add(w)
            }
        }
    }
    return list
}

fun loadTopicEntriesCAlt(pActivity: Context, topic: String): ArrayList<VocabWord> {
    return parseEntryFile(pActivity, fileNameForTopic(topic), topic)
}

fun loadVocabCourse(context: Context): ArrayList<VocabCourseItem> {
    // Reads the course index data/vocab_course/_course.txt. Each line needs at least six '|'
    // fields, the first two of them integers. Fields are used untrimmed, so " 3" fails toInt with
    // NumberFormatException.
    val list = ArrayList<VocabCourseItem>()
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
            val item = VocabCourseItem(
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
            // The optional seventh and eighth fields fill in the subtitles; without them, the
            // subtitles keep the empty strings passed to the constructor.
            if (parts.size >= 7) item.leftSubtitle = parts[6]
            if (parts.size >= 8) item.rightSubtitle = parts[7]
            // Only parsed lines flip the style, so comment lines between items do not break the 1,
            // 2, 1, 2 pattern.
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

/**
 * commit writes synchronously and returns once the value is stored, unlike apply. The key includes
 * the version name, so each version keeps its own flag.
 */
fun saveNewSignFlag(context: Context, versionName: String, isNewSign: Boolean) {
    val sp = context.getSharedPreferences("VocabCourseNewSign", Context.MODE_PRIVATE)
    val editor = sp.edit()
    editor.putBoolean("VocabCourseNewSign_Value_$versionName", isNewSign)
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
    // Loads the drawable at w by h pixels with no view target. submit starts the request, and the
    // listener sets the result as the button's background.
    val glideReq = Glide.with(context).asDrawable()
        .load(resId)
        .listener(object : RequestListener<Drawable> {
            override fun onResourceReady(
                r: Drawable,
                m: Any,
                t: Target<Drawable>?,
                d: DataSource,
                f: Boolean
            ): Boolean {
                btn.background = r
                // Returning false leaves Glide's normal result handling in place; the listener
                // only copies the drawable to the button.
                return false
            }
            override fun onLoadFailed(
                e: GlideException?,
                m: Any?,
                t: Target<Drawable>,
                f: Boolean
            ): Boolean {
                // When the load fails, the button keeps its current background.
                return false
            }
        })
    glideReq.submit(w, h)
}

fun loadTopicEntriesF(pActivity: Context, topic: String): ArrayList<VocabWord> {
    return parseEntryFile(pActivity, fileNameForTopic(topic), topic)
}

fun getAdSize(activity: Activity): AdSize {
    // Converts the screen width from pixels to dp, so 1080 px at density 2.625 gives 411 dp, and
    // asks the ads library for an anchored adaptive banner of that width in the current
    // orientation.
    val d = activity.windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    d.getMetrics(outMetrics)
    val wPx = outMetrics.widthPixels.toFloat()
    val density = outMetrics.density
    val adW = (wPx / density).toInt()
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adW)
}

/** Load a vocab image from the assets into the button, showing the loading drawable meanwhile */
fun loadVocabImage(context: Context, button: ImageButton?, imageName: String, w: Int, h: Int) {
    // override(w, h) sets the decode size in pixels. The asset path and placeholder behave as in
    // the Context extension loadVocabImage.
    try {
        val builder = Glide.with(context)
            .load(Uri.parse("file:///android_asset/images/vocab/$imageName.png"))
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.loading)
                    .override(w, h)
            )
        builder.into(button!!)
    } catch (ex: Exception) {
        // Load failures, including a missing button, are ignored
    }
}

/**
 * The expression-bodied loaders below share the same path: fileNameForTopic picks the asset and
 * parseEntryFile reads it, hidden words included.
 */
fun getTopicItems2(context: Context, topic: String) =
    parseEntryFile(context, fileNameForTopic(topic), topic)

fun getTopicEntries2(context: Context, topic: String)    = parseEntryFile(context, fileNameForTopic(topic), topic)

fun getTopicWords3(context: Context, topic: String)    = parseEntryFile(context, fileNameForTopic(topic), topic)

fun getTopicWords(context: Context, topic: String)      = parseEntryFile(context, fileNameForTopic(topic), topic)

fun getTopicList(context: Context, topic: String)      = parseEntryFile(context, fileNameForTopic(topic), topic)

fun getTopicPhrases2(context: Context, topic: String)  = parseEntryFile(context, fileNameForTopic(topic), topic)
fun getTopicCards2(context: Context, topic: String)    = parseEntryFile(context, fileNameForTopic(topic), topic)
fun getTopicQuestions(context: Context, topic: String)   = parseEntryFile(context, fileNameForTopic(topic), topic)

/**
 * Counts the entry lines of a topic's asset using the same skip rules as parseEntryFile, so for a
 * file where every line parses, the count equals the length of the list parseEntryFile returns.
 */
fun countTopicLines(context: Context, topicStr: String): Int {
   return countDataLines(context, fileNameForTopic(topicStr))
}

/**
 * Count the non-empty, non-comment lines of an asset file under data/.
 */
fun countDataLines(context: Context, fileName: String): Int {
    // bufferedReader decodes as UTF-8. A line of only spaces is counted, because the empty test is
    // on the raw line.
    return context.assets.open("data/$fileName").bufferedReader().use { reader ->
        reader.readLines().count { it.isNotEmpty() && !it.trim().startsWith("//")  }
    }
}

/**
 * Parses a lesson file whose field order differs from parseEntryFile's:
 * spanish|english|sentence|ref, then the same optional hidden flag and pl option. Each word's note
 * is set to an empty string.
 */
fun loadLessonItems(context: Context, fileName: String): ArrayList<VocabWord> {
    val list = ArrayList<VocabWord>()
    context.assets.open("data/$fileName").bufferedReader().use { reader ->
        reader.forEachLine { line ->
            if(line.isNotEmpty()) {
                if(line.trim().startsWith("//")){
                    return@forEachLine
                }

                // A line with fewer than four fields throws IndexOutOfBoundsException, and use
                // closes the reader.
                val parts = line.trim().split("|")
                val spanish = parts[0].trim()
                val english = parts[1].trim()
                val sentence = parts[2].trim()
                val ref = parts[3].trim()
                val item = VocabWord(
                    context = context,
                    spanish = spanish,
                    english = english,
                    spanishSentence = sentence,
                    ref = ref
                )
                item.note = ""
                if (parts.size >= 5) {
                    val flagField = parts[4];
                    val flag = flagField.trim()
                    // Only the text "1" sets isHidden true. Any other value sets it false.
                    val hidden = flag.equals("1", ignoreCase = true)
                    item.isHidden = hidden
                }

              if (parts.size >= 6) {
                  val nextPartExtended = parts[5];
                    // Optional key=value pairs joined by '&'
                    val keyValuePairs = nextPartExtended.trim().split("&")
                    for (kv in keyValuePairs) {
                        val kvParts = kv.split("=")
                        val key = kvParts[0].trim()
                        // kvParts[1] is read before the key is checked, so any option without '='
                        // throws, even one whose key is not "pl"; parseEntryFile reads the value
                        // only for "pl".
                        val value = kvParts[1]
                        if (key.equals("pl", ignoreCase = true)) {
                            item.plural = value
                        }
                    }
                }

                list.add(item)
            }
        }
    }
    return list
}

/**
 * Load countries list from asset file.
 * Format: numeric id followed by three text fields, separated by '|'.
 */
fun loadCountries(context: Context): ArrayList<CountryInfo> {
    // Parses data/countries/_list.txt into CountryInfo with named fields, and the id must parse as
    // an integer after trimming. forEachLine never passes null, so the first check only skips
    // empty lines, and a line of spaces goes on to fail at parts[1].
    val list = ArrayList<CountryInfo>()
    context.assets.open("data/countries/_list.txt").bufferedReader().use { reader ->
        reader.forEachLine { line ->
            if(line.isNullOrEmpty()){
                return@forEachLine
            }
            if(line.trim().startsWith("//")){
                return@forEachLine
            }
            val parts = line.trim().split("|")
            list.add(CountryInfo(
                id          = parts[0].trim().toInt(),
                name        = parts[1].trim(),
                continent   = parts[2].trim(),
                infoContent = parts[3].trim()
            ))
        }
    }
    return list
}

fun randomBetween(min: Int, max: Int): Int {
    // Both ends are inclusive: min 3 and max 6 give nextInt(4) + 3, a value from 3 to 6. Equal
    // ends return min, and a max below min makes the bound zero or negative, so nextInt throws
    // IllegalArgumentException.
    return Random().nextInt((max + 1) - min) + min
}

/**
 * Count topics for a specific level from Topic enum.
 */
fun countLevelsWithValue(level: Int): Int {
    // Counts the enum values whose getLevel equals level; a level that no topic has gives 0.
    return Topic.values().count { it.getLevel() == level }
}

/**
 * Load country quizzes; the correct answer and the three other options are shuffled together.
 *
 * Format: id|question|correct|opt1|opt2|opt3
 */
fun loadCountryQuizzes(context: Context): ArrayList<CountryQuiz> {

    // Lines are id|question|correct|opt1|opt2|opt3, and the id is skipped. Fields are not trimmed,
    // so spaces around '|' stay in the text.
    val list = ArrayList<CountryQuiz>()
    context.assets.open("data/countries/country_quizzes_shuffled.txt").bufferedReader().use { reader ->
        reader.forEachLine { line ->
            if(line.isNullOrEmpty()){
                return@forEachLine
            }

            if(line.trim().startsWith("//")){
                return@forEachLine
            }

            val parts = line.trim().split("|")

            val question   = parts[1]
            val correct    = parts[2]
            val opt1       = parts[3]
            val opt2       = parts[4]
            val opt3       = parts[5]

            // The correct answer is added last and then shuffled with the three others, so its
            // position is random. It is also passed on its own, so an answer is checked by text,
            // not by position.
            val opts=arrayListOf<String> (opt1,opt2,opt3,correct)
            opts.shuffle()


            list.add(CountryQuiz(question, opts, correct))
        }
    }
    return list
}

/**
 * Load Spanish compound words.
 * Format: three base fields, then two three-field parts and two two-field parts, all '|'-separated.
 */
fun loadCompoundWords(context: Context): ArrayList<CompoundWord> {
    // Each line needs at least 13 '|' fields: three for the base verb, then two compounds with
    // three fields each and two with two, whose missing third field is set to an empty string. A
    // shorter line throws IndexOutOfBoundsException, and fields are used untrimmed.
    val list = ArrayList<CompoundWord>()
    context.assets.open("data/compoundwords.txt").bufferedReader().use { reader ->
        reader.lines().forEach { line ->
            if(line.isNullOrEmpty()){
                return@forEach
            }

            if (line.trim().startsWith("//")) {
                 return@forEach
            }

            val p = line.trim().split("|")
            val cword = CompoundWord(
                baseVerb = p[0], baseEnglish = p[1], baseExample = p[2],
                compounds = arrayListOf(
                    CompoundPart(p[3], p[4], p[5]),
                    CompoundPart(p[6], p[7], p[8]),
                    CompoundPart(p[9], p[10], ""),
                    CompoundPart(p[11], p[12], "")
                )
            )
            list.add(cword)
        }
    }
    return list
}

/**
 * Read a text file from assets; returns an empty string on I/O failure.
 */
fun readAssetText(context: Context, fileName: String): String {
    // Reads the whole asset in a single read, sized by available(), and decodes it with the
    // platform default charset, which is UTF-8 on Android. Only IOException is caught, and a
    // missing file is one, so that case returns an empty string.
    return try {
        val stream = context.assets.open(fileName)
        val buffer = ByteArray(stream.available())
        stream.read(buffer)
        stream.close()
        String(buffer)
    } catch (e: IOException) { "" }
}
