package app.vocab

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.daimajia.androidanimations.library.Techniques
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.util.Collections

// Helpers for loading images, showing dialogs, topic lookups and speech.

// Animations used when views enter from the left or right.
val enterLeft = Techniques.BounceInLeft
val enterRight = Techniques.BounceInRight

// Animations used when views exit to the left or right.
val exitLeft = Techniques.SlideOutLeft
val exitRight = Techniques.SlideOutRight

var settingEnabled = false

var databaseHelper: DatabaseHelper? = null

// Opens the database stored in the app's files directory.
fun initDatabase(pContext: Context) {
    val path = pContext.filesDir.path + File.separator + DatabaseHelper.DB_NAME
    // Replaces any earlier helper. databaseHelper stays null until this runs.
    databaseHelper = DatabaseHelper(pContext, path, null, 1)
}

/**
 * Covers lessons 1 to 19; any other number gives an empty title. Keep in step with
 * getLessonFileName.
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
 * Uses the same numbering as getLessonTitle; an unknown lesson gives an empty file name.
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
 * Every getTopic* function below reads the same file for the topic through fileNameForTopic and
 * parseEntryFile.
 */
fun getTopicLessons( pActivity: Context, topic: String): ArrayList<VocabWord> {

    val fileName = fileNameForTopic(topic)
    val myVocabs = parseEntryFile(pActivity, fileName, topic)
    return myVocabs
}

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
 * Matches the enum name ignoring case; a topic not listed returns an empty string. Keep in step
 * with getTopicKey.
 */
fun getTopicImage( topic: String): String {
    var imageFile = ""

    if (topic.toLowerCase() == Topic.PartsOfHorse.name.toLowerCase())
        imageFile = "parts_of_horse.png"
    else if (topic.toLowerCase() == Topic.Family.name.toLowerCase())
        imageFile = "family.png"
    else if (topic.toLowerCase() == Topic.SolarSystem.name.toLowerCase())
        imageFile = "solar_system.png"

    return imageFile
}

/**
 * Same topic matching as getTopicImage; an unknown topic returns an empty key.
 */
fun getTopicKey( topic: String): String {
    var topicKey = ""

    if (topic.toLowerCase() == Topic.PartsOfHorse.name.toLowerCase())
        topicKey = "horse"
    else if (topic.toLowerCase() == Topic.Family.name.toLowerCase())
        topicKey = "family"
    else if (topic.toLowerCase() == Topic.SolarSystem.name.toLowerCase())
        topicKey = "solarsystem"

    return topicKey
}


/**
 * A null engine means nothing is spoken. QUEUE_FLUSH drops any speech still queued, and any
 * exception from the engine is swallowed.
 */
fun speakText(text: String, mTTS: TextToSpeech?) {

    if (mTTS == null)
        return
    try {
        // API 21 added the four-argument speak; older versions only have the three-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTTS.setSpeechRate(0.65f)
            mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        } else {
            mTTS.setSpeechRate(0.65f)
            mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null)
        }
    }catch (e: Exception) { }
}

fun showWordDialog(context: Context, pObj: VocabWord) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.vocab_dialog)
    dialog.setTitle(pObj.title)
    val img = dialog.findViewById<View>(R.id.image) as ImageView
    loadVocabImage(context, img, pObj.imageName)

    val dialogButton = dialog.findViewById<View>(R.id.dialogButtonOK) as Button
    dialogButton.setOnClickListener { dialog.dismiss() }
    dialog.show()
}

var currentLesson = 0

fun loadImageButton(context: Context, img: ImageButton?, referenceId: Int, maxwidth: Int, maxHeight: Int) {
    try {
        // A non-positive width or height skips override, so the image loads at its own size.
        if (maxwidth <= 0 || maxHeight <= 0) {
            GlideApp.with(context).load(referenceId)
                    .apply(
                            RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading))
                    .into(img!!)
        } else
            GlideApp.with(context).load(referenceId)
                    .apply(
                            RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading)
                                    .override(maxwidth, maxHeight)).into(img!!)
    }catch (e: Exception) { }
}

/**
 * Unlike loadImageButton, this always calls override; a null img is swallowed the same way.
 */
fun loadImageView(context: Context, img: ImageView?, referenceId: Int, maxwidth: Int, maxHeight: Int) {
    try {
        GlideApp.with(context).load(referenceId)
                .apply(
                        RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading)
                                .override(maxwidth, maxHeight)).into(img!!)
    }catch (e: Exception) { }
}




/**
 * Picks count distinct values from the inclusive range start..end, e.g. (0, 4, 3) gives three
 * different numbers from 0 to 4. count must not exceed end - start + 1, or list[i] throws.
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

fun showMessageDialog(context: Context, pMessage: String) {
    val alertDialog = android.app.AlertDialog.Builder(context)
    // An empty title keeps the alert to just the message and button.
    alertDialog.setTitle("")
    alertDialog.setMessage(pMessage)

    alertDialog.setPositiveButton(android.R.string.yes) { dialog, _ -> dialog.dismiss() }
    alertDialog.show()
}

/**
 * No click listeners are set here, so the caller wires btnYES and btnNO on the returned dialog.
 */
fun showConfirmDialog(context: Context, title: String, message: String, dialogHeightInDP: Int): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    dialog.setContentView(R.layout.custom_dialog)

    val title = dialog.findViewById<View>(R.id.message) as TextView
    title.typeface = FontLoader.getTypeface("fonts/Dosis-Regular.ttf", context)
    title.text = message

    val btnYes = dialog.findViewById<View>(R.id.btnYES) as TextView
    btnYes.typeface = FontLoader.getTypeface("fonts/Dosis-Bold.ttf", context)

    val btnNo = dialog.findViewById<View>(R.id.btnNO) as TextView
    btnNo.typeface = FontLoader.getTypeface("fonts/Dosis-Bold.ttf", context)

    // The height is given in dp and converted so the dialog keeps the same size on screens of any
    // density.
    val height = dpToPx(context, dialogHeightInDP)

    val rl = dialog.findViewById<View>(R.id.relDialog) as RelativeLayout
    val layoutParams = rl.layoutParams
    layoutParams.height = height
    // A transparent window background leaves only the layout's own background visible.
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.show()
    return dialog
}

fun showInfoDialog(context: Context, message: String, dialogHeightInDP: Int): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    dialog.setContentView(R.layout.custom_info_dialog)

    val title = dialog.findViewById<View>(R.id.message) as TextView
    title.typeface = FontLoader.getTypeface("fonts/Dosis-Regular.ttf", context)
    title.text = message

    val btnYes = dialog.findViewById<View>(R.id.btnYES) as TextView
    btnYes.typeface = FontLoader.getTypeface("fonts/Dosis-Bold.ttf", context)
    val height = dpToPx(context, dialogHeightInDP)
    val rl = dialog.findViewById<View>(R.id.relDialog) as RelativeLayout
    val layoutParams = rl.layoutParams
    layoutParams.height = height
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


    // The single button only closes the dialog.
    btnYes.setOnClickListener { dialog.dismiss() }

    dialog.show()
    return dialog
}

/**
 * Only the No button dismisses here, so the caller handles btnYES on the returned dialog.
 */
fun showUpgradeDialog(context: Context): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    dialog.setContentView(R.layout.dialog_upgrade)

    val title = dialog.findViewById<View>(R.id.message) as TextView
    title.typeface = FontLoader.getTypeface("fonts/Dosis-Regular.ttf", context)


    val btnYes = dialog.findViewById<View>(R.id.btnYES) as TextView
    btnYes.typeface = FontLoader.getTypeface("fonts/Dosis-Bold.ttf", context)

    val btnNo = dialog.findViewById<View>(R.id.btnNO) as TextView
    btnNo.typeface = FontLoader.getTypeface("fonts/Dosis-Bold.ttf", context)
    // The height is fixed at 110 dp rather than passed in like the other dialogs.
    val height = dpToPx(context, 110)
    val rl = dialog.findViewById<View>(R.id.relDialog) as RelativeLayout
    val layoutParams = rl.layoutParams
    layoutParams.height = height
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


    btnNo.setOnClickListener { dialog.dismiss() }

    dialog.show()
    return dialog
}
