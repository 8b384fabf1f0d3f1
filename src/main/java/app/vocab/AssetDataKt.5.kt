package app.vocab

import android.animation.Animator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.speech.tts.TextToSpeech
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.Topic
import java.util.Locale
import nl.dionsegijn.konfetti.KonfettiView

// Every full block of this many counted units turns into one point.
private const val MAX_IMAGE_NUM = 120

/**
 * Every loadTopic* function does the same thing: it maps the topic to a file name and parses that
 * file.
 */
fun loadTopicWords2(pActivity: Context, topic: String): ArrayList<VocabWord?>? {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

fun hasPermissions(context: Context, vararg permissions: String): Boolean {
    var granted = true
    // Below API 23 permissions are granted at install, so this returns true without checking. An
    // empty permission list also returns true.
    if (Build.VERSION.SDK_INT >= 23) {
        for (permission in permissions) {
            if (y.a_2.a(context, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false
                break
            }
        }
    }
    return granted
}

fun loadTopicItems(pActivity: Context, topic: String): ArrayList<VocabWord?>? {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

@Throws(Exception::class)
fun loadVocabImage(context: Context, imageName:String):Bitmap {
    val assetManager = context.assets
    return try {
        // decodeStream returns null for data it cannot decode. Both that case and a missing file
        // surface as the same exception.
        BitmapFactory.decodeStream(assetManager.open("images/vocab/" + imageName + ".png"))
            ?: throw Exception("Image not exists")
    } catch (e: Exception) {
        throw Exception("Image not exists")
    }
}

fun loadTopicEntries(pActivity: Context, topic: String): ArrayList<VocabWord?>? {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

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

fun shootConfetti(context: Context, konfettiView: KonfettiView, posCenterOf: View) {
    try {
        // times(1f) yields a Float for the coordinate arithmetic below.
        val w1 = getViewScreenLocation(konfettiView)[0].times(1f)
        val h1 = getViewScreenLocation(konfettiView)[1].times(1f)
        val w2 = getViewScreenLocation(posCenterOf)[0].times(1f)
        val h2 = getViewScreenLocation(posCenterOf)[1].times(1f)
        konfettiView.a()
            .a(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN)
            .h(0.0, 359.0)
            .l(4f, 8f)
            .i(true)
            .m(500L)
            .b(j6.c_2.c_3.a)
            .c(j6.d_2(12), j6.d_2(16, 6f))
            .j(w2 -w1+posCenterOf.width/2, h2 -h1+posCenterOf.height/2)
            .d(100)
    } catch (e: Exception) {}
}

fun loadTopicList(pActivity: Context, topic: String): ArrayList<VocabWord?>? {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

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

fun showLargeConfetti(context: Context, konfettiView: KonfettiView, posCenterOf: View) {
    try {
        val w1 = getViewScreenLocation(konfettiView)[0].times(1f)
        val h1 = getViewScreenLocation(konfettiView)[1].times(1f)
        val w2 = getViewScreenLocation(posCenterOf)[0].times(1f)
        val h2 = getViewScreenLocation(posCenterOf)[1].times(1f)
        konfettiView.a()
            .a(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN, Color.WHITE, Color.RED)
            .h(0.0, 359.0)
            .l(4f, 8f)
            .i(true)
            .m(2000L)
            .b(j6.c_2.c_3.a)
            .c(j6.d_2(12), j6.d_2(16, 6f))
            .j(w2 -w1+posCenterOf.width/2, h2 -h1+posCenterOf.height/2)
            .d(100)
    } catch (e: Exception) {}
}

fun loadTopicData(pActivity: Context, topic: String): ArrayList<VocabWord?>? {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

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

fun launchConfettiCustom(context: Context, konfettiView: KonfettiView, posCenterOf: View,
                         speedMin: Float, speedMax: Float, duration:Long, shapeSize: Int, emitAmount: Int){
    try {
        val w1 = getViewScreenLocation(konfettiView)[0].times(1f)
        val h1 = getViewScreenLocation(konfettiView)[1].times(1f)
        val w2 = getViewScreenLocation(posCenterOf)[0].times(1f)
        val h2 = getViewScreenLocation(posCenterOf)[1].times(1f)
        konfettiView.a()
            .a(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN)
            .h(0.0, 359.0)
            .l(speedMin, speedMax)
            .i(true)
            .m(duration)
            .b(j6.c_2.c_3.a)
            .c(j6.d_2(shapeSize))
            .j(w2 -w1+posCenterOf.width/2, h2 -h1+posCenterOf.height/2)
            .d(emitAmount)
    } catch (e: Exception) {}
}

fun loadTopicSet(pActivity: Context, topic: String): ArrayList<VocabWord?>? {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

fun preparePlayer(player: MediaPlayer) {
    try {
        // The data source must already be set, because prepareAsync throws otherwise and the
        // exception is swallowed here.
        player.setOnCompletionListener { mp -> mp.release() }
        player.setOnPreparedListener { mp -> mp.start() }
        player.prepareAsync()
    } catch (e: Exception) {}
}

fun awardPointsFromProgress(context: Context) {
    try {
        var points = ScoreStore.getPoints(context)
        // Each full block of MAX_IMAGE_NUM moves into points and the remainder stays in
        // imageCount. For example, 250 becomes 2 points with 10 left over. A count below the block
        // size, or a negative one, adds nothing.
        while (imageCount >=MAX_IMAGE_NUM){
            imageCount -= MAX_IMAGE_NUM
            points += 1
        }
        ScoreStore.setPoints(context, points)
    } catch (e: Exception) {}
}

fun loadTopicContent(pActivity: Context, topic: String): ArrayList<VocabWord?>? {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

fun rainConfettiLong(konfettiView: KonfettiView) {
    try {
        konfettiView.a()
            .a(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.CYAN)
            .h(0.0, 359.0)
            .l(6f, 8f)
            .i(true)
            .m(4000L)
            .b(j6.c_2.a_2.b, j6.c_2.c_3.a)
            .c(j6.d_2(12))
            .k(-50f, konfettiView.width +50f, -50f, -50f)
            .p(200, 3000L)
    } catch (e: Exception) {}
}

fun capitalize(pSentence:String):String {
    // Characters up to ' ' are trimmed from both ends first, so " hola " gives "Hola". An empty or
    // blank input throws from substring(0, 1). Uppercasing follows the default locale.
    return pSentence.trim { it <= ' ' }.substring(0, 1).uppercase(Locale.getDefault()) + pSentence.trim { it <= ' ' }.substring(1)}

fun loadTopicRecords(pActivity: Context, topic: String): ArrayList<VocabWord?>? {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

fun rainConfettiShort(konfettiView: KonfettiView) {
    try {
        konfettiView.a()
            .a(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.CYAN)
            .h(0.0, 359.0)
            .l(6f, 8f)
            .i(true)
            .m(2000L)
            .b(j6.c_2.a_2.b, j6.c_2.c_3.a)
            .c(j6.d_2(12))
            .k(-50f, konfettiView.width +50f, -50f, -50f)
            .p(100, 1200L)
    } catch (e: Exception) {}
}

fun moveMatchedToEnd(passedWords: ArrayList<String>,
                     data: ArrayList<VocabWord>): ArrayList<VocabWord> {
    // Reordering only happens when some, but not all, words have passed. Otherwise the same list
    // instance comes back unchanged.
    if (passedWords.size>0 && passedWords.size < data.size ) {
        val result = ArrayList<VocabWord>()
        try {
            val data2 = ArrayList<VocabWord>()
            val data3 = ArrayList<VocabWord>()
            for (item in data) {
                val matched = item.word
                var t = false
                for (word in passedWords) {
                    if (f6.f_2.c(word, matched, true)) {
                        t = true
                        break
                    }
                }
                // Unmatched items come first and matched items follow. Each group keeps its
                // original relative order.
                if (!t) data2.add(item)
                else data3.add(item)
            }
            result.addAll(data2)
            result.addAll(data3)
        } catch (e: Exception) {}
        return result
    }
    return data
}

fun loadTopicVocabulary(pActivity: Context, topic: String): ArrayList<VocabWord?>? {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

fun playWordSound(context: Context, obj: VocabWord, speech: TextToSpeech?, player: MediaPlayer) {
    try {
        // When useSpeech is set but speech is null, nothing plays.
        if(!obj.useSpeech) playAudioFromAssets(context, obj.audioFile, player)
        else if (speech!=null) speakText(obj.word, speech)
    } catch (e: Exception) {}
}

fun dpToPx(dp: Float, context: Context): Int {
    // toInt truncates, so 10dp at density 2.625 gives 26.25, which becomes 26.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        context.resources.displayMetrics).toInt()
}

fun loadTopicPhrases(pActivity: Context, topic: String): ArrayList<VocabWord?>? {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

fun playAudioFromAssets(context: Context, fileName: String, player: MediaPlayer) {
    try {
        val fd = context.assets.openFd(
            "audio/"+fileName.lowercase(Locale.getDefault())+".mp3")
        player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        player.prepareAsync()
        // The player is released on completion, so each MediaPlayer can play only once. Callers
        // must pass a fresh one every time.
        player.setOnCompletionListener { mp -> mp.release() }
        player.setOnPreparedListener { mp -> mp.start() }
    }catch (e: Exception){}
}

fun spToPx(sp: Float, context: Context): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        sp,
        context.resources.displayMetrics).toInt()
}

fun loadTopicGroups(pActivity: Context, topic: String): ArrayList<VocabWord?>? {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

fun playAudioFromFolder(context: Context, fileName: String, folder:String, player: MediaPlayer) {
    try {
        val fd = context.assets.openFd(
            folder+"/"+fileName.lowercase(Locale.getDefault())+".mp3")
        player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        player.prepareAsync()
        player.setOnCompletionListener { mp -> mp.release() }
        player.setOnPreparedListener { mp -> mp.start() }
    }catch (e: Exception){}
}

fun getTopicCode(topic: String):Int{
    // Matching against the enum names ignores case. Alphabet gives 5, the three listed topics give
    // 11, and any other string gives 12.
    val t = when(topic.lowercase(Locale.getDefault())){
        Topic.Alphabet.name.lowercase(Locale.getDefault())-> 5
        Topic.DaysOfWeek.name.lowercase(Locale.getDefault())-> 11
        Topic.Easter.name.lowercase(Locale.getDefault())-> 11
        Topic.DailyRoutines.name.lowercase(Locale.getDefault())-> 11
        else -> 12
    }
    return t
}

fun loadTopicCards(pActivity: Context, topic: String): ArrayList<VocabWord?>? {
    val fileName = fileNameForTopic(topic)
    return parseEntryFile(pActivity, fileName, topic)
}

private val bounceInLeft: Techniques = Techniques.BounceInLeft
private val bounceInRight: Techniques = Techniques.BounceInRight
private val exitLeft: Techniques = Techniques.SlideOutLeft
/**
 * Only this file can change this count. It lives in memory alone, so the carried remainder is lost
 * when the process ends.
 */
private var imageCount = 0
