package app.vocab

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import com.ixtebex.spanishforkid.TopicType
import java.util.Locale
import java.util.Random

/**
 * Cuts the bitmap into a pieceCount x pieceCount grid, ids 0 to pieceCount² - 1 in row order; e.g.
 * width 400 and pieceCount 4 gives sixteen 100 px pieces.
 */
fun splitBitmap(bitmap: Bitmap, pieceCount: Int): ArrayList<PuzzlePiece> {
    val pieces = ArrayList<PuzzlePiece>()

    try {
        // both piece sides are taken from the bitmap width
        val pieceWidth = bitmap.width / pieceCount
        val pieceHeight = bitmap.width / pieceCount
        var yOffset = 0
        var pieceId = 0

        for (row in 0..<pieceCount) {
            var xOffset = 0
            for (col in 0..<pieceCount) {
                val piece = Bitmap.createBitmap(bitmap, xOffset, yOffset, pieceWidth, pieceHeight)
                pieces.add(PuzzlePiece(pieceId++, piece, false))
                xOffset += pieceWidth
            }
            yOffset += pieceHeight
        }
    } catch (e: Exception) {
        // Any failure, including division by zero when pieceCount is 0, is rethrown as a plain
        // "split error" and the original cause is dropped.
        throw Exception("split error")
    }

    return pieces
}

fun loadTopicWords(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

fun getViewScreenLocation(view: View): IntArray {
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    return location // location[0] = x, location[1] = y
}

fun splitWords(str: String): Array<String> {
    // Leading whitespace still yields an empty first element, e.g. " a b " gives ["", "a", "b"].
    val words = str.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }
        .toTypedArray() // dropLastWhile removes the trailing "" entries
    return words
}

fun readTopicWords(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

var enabled: Boolean = false
fun String.toHTMLSpanned(): Spanned {
    val stringToConvert = this
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // From API 24 on, FROM_HTML_MODE_LEGACY keeps the same parsing as the one-argument call
        // used below.
        Html.fromHtml(stringToConvert, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(stringToConvert)
    }
}

fun getWordsForTopic(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

fun pickRandomWordExcept(
    pContext: Context,
    pExceptTopic: String,
    pExceptWords: ArrayList<VocabWord>
): VocabWord? {
    val topics = ArrayList<String>()

    // Names are lowercased, but pExceptTopic is matched ignoring case, so its casing does not
    // matter.
    topics.addAll(TopicType.values().map { it.name.lowercase(Locale.getDefault()).trim().toString() })

    for (i in topics.indices) {
        if (topics[i].equals(pExceptTopic, true)) {
            // Only the first match is removed; if nothing matches, every topic stays eligible,
            // including pExceptTopic.
            topics.removeAt(i)
            break
        }
    }

    val random = Random()
    // Random.nextInt throws IllegalArgumentException when topics is empty.
    val randomIndexTopic = random.nextInt(topics.size)
    val pickedTopic = topics[randomIndexTopic]

    val randomTopicWords = getTopicWords(pContext, pickedTopic)


    if (randomTopicWords != null) {
        var alreadyExistedInOptions = false
        var attemptCount = 0
        var randomIndexWord = 0
        // retry up to 10 times to avoid a word that is already in pExceptWords
        do {
            attemptCount++
            randomIndexWord = random.nextInt(randomTopicWords.size)
            val rand_word = randomTopicWords[randomIndexWord].word

            // Words are compared ignoring case, so "Dog" counts as already present when "dog" is
            // in pExceptWords.
            alreadyExistedInOptions = pExceptWords.any { it.word.equals(rand_word, true) }

        } while (alreadyExistedInOptions && attemptCount < 10)

        // After 10 attempts the last pick is returned even if it is still in pExceptWords.
        return randomTopicWords[randomIndexWord]

    } else {
        return null
    }

}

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

fun getDrawableId(context: Context, name: String): Int {
    // Resources.getIdentifier returns 0 when no drawable has this name.
    return context.resources.getIdentifier(name, "drawable", context.packageName)
}

fun padThreeDigits(i: Int): String {
    // Pads to at least three digits: 7 gives "007", 42 gives "042", and 123 or 1234 stay as they
    // are.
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

private var imageCount = 0
val index: Int
    get() {
        return imageCount

    }

fun dpToPx(context: Context, dp: Int): Int {
    val metrics = context.resources.displayMetrics
    val px = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        metrics
    )

    // toInt truncates, e.g. 10 dp at density 2.625 is 26.25 px and becomes 26.
    return px.toInt()
}

fun readWordsOfTopic(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

fun getPictureName(id: Int): String {
    // Ids 2 to 45 have their own picture; any other id, including 1, 0 and negatives, falls back
    // to "alien_1".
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

fun getS3PictureName(id: Int): String {
    // Ids 2 to 18 have their own picture; any other id falls back to "bike".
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

    // Every result carries the "s3_" prefix, e.g. id 4 gives "s3_car".
    return "s3_$picName"
}

fun fetchWordsForTopic(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

fun getAllTopics(): ArrayList<Topic> {
    val topics = ArrayList<Topic>()
    topics.add(Topic(TopicType.Alphabet))
    topics.add(Topic(TopicType.Numbers))
    topics.add(Topic(TopicType.Shapes))
    topics.add(Topic(TopicType.Colors))
    topics.add(Topic(TopicType.DaysOfWeek))
    topics.add(Topic(TopicType.Months))
    topics.add(Topic(TopicType.BodyParts))
    topics.add(Topic(TopicType.Family))
    topics.add(Topic(TopicType.Animals))
    topics.add(Topic(TopicType.Insects))
    topics.add(Topic(TopicType.Emotions))
    topics.add(Topic(TopicType.Fruits))
    topics.add(Topic(TopicType.Food))
    topics.add(Topic(TopicType.Drinks))
    topics.add(Topic(TopicType.Vegetables))
    topics.add(Topic(TopicType.Nature))
    topics.add(Topic(TopicType.Flowers))
    topics.add(Topic(TopicType.Transport))
    topics.add(Topic(TopicType.Technology))
    topics.add(Topic(TopicType.ClothesAndAccessories))
    topics.add(Topic(TopicType.Sport))
    topics.add(Topic(TopicType.Appliances))
    topics.add(Topic(TopicType.Bathroom))
    topics.add(Topic(TopicType.LivingRoom))
    topics.add(Topic(TopicType.Verbs))
    topics.add(Topic(TopicType.Occupations))
    topics.add(Topic(TopicType.School))
    topics.add(Topic(TopicType.Graduation))
    topics.add(Topic(TopicType.Places))
    topics.add(Topic(TopicType.Kitchen))
    topics.add(Topic(TopicType.Weather))
    topics.add(Topic(TopicType.Flags))
    topics.add(Topic(TopicType.Health))
    topics.add(Topic(TopicType.Medicine))
    topics.add(Topic(TopicType.Christmas))
    topics.add(Topic(TopicType.Easter))
    topics.add(Topic(TopicType.Halloween))
    topics.add(Topic(TopicType.MusicalInstruments))
    topics.add(Topic(TopicType.ChildrenBedroom))
    topics.add(Topic(TopicType.CleaningSupplies))
    topics.add(Topic(TopicType.Containers))
    topics.add(Topic(TopicType.SpecialEvents))
    topics.add(Topic(TopicType.Stationery))
    topics.add(Topic(TopicType.Tools))
    topics.add(Topic(TopicType.Landform))
    topics.add(Topic(TopicType.Camping))
    topics.add(Topic(TopicType.Winter))
    topics.add(Topic(TopicType.Plants))
    topics.add(Topic(TopicType.SeaAnimals))
    topics.add(Topic(TopicType.Toys))
    topics.add(Topic(TopicType.Shops))
    topics.add(Topic(TopicType.AmusementPark))

    // Insertion order does not decide the result: topics are sorted by lowercased title, and
    // stable sorting keeps equal titles in the order added.
    val sortedTopics = topics.sortedWith(Comparator { a1, a2 ->
        val s1: String = a1.title.lowercase(Locale.getDefault())
        val s2: String = a2.title.lowercase(Locale.getDefault())
        compareValues(s1, s2)
    })

    return ArrayList(sortedTopics)
}

fun loadTopicVocabulary(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}

fun isNewSignShown(context: Context, versionName: String): Boolean {
    val prefs = context.getSharedPreferences("VocabCourseNewSign", Context.MODE_PRIVATE)

    // The key includes versionName, so each version has its own flag and starts out unseen.
    val KEY_NAME = "VocabCourseNewSign_Value_$versionName"
    var value = true //default true ก่อน

    // A missing key leaves the result true, the same value getBoolean would return with this
    // default.
    if (prefs.contains(KEY_NAME))
        value = prefs.getBoolean(KEY_NAME, true)

    return value


}

fun readTopicVocabulary(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val file = fileNameForTopic(topic)
    return parseEntryFile(pActivity, file, topic)
}
