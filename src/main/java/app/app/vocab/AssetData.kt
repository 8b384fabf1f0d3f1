package app.vocab

import android.content.Context
import com.ixtebex.spanishforkid.Topic
import java.io.IOException
import java.util.Random
import app.vocab.CompoundPart
import app.vocab.CompoundWord
import app.vocab.CountryInfo
import app.vocab.CountryQuiz

/**
 * All these getters are identical and parse the topic's file the same way.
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

fun countTopicLines(context: Context, topicStr: String): Int {
   // This counts the same file the topic getters parse.
   return countDataLines(context, fileNameForTopic(topicStr))
}

/**
 * Count the non-empty, non-comment lines of an asset file under data/.
 */
fun countDataLines(context: Context, fileName: String): Int {
    return context.assets.open("data/$fileName").bufferedReader().use { reader ->
        reader.readLines().count { it.isNotEmpty() && !it.trim().startsWith("//")  }
    }
}

/**
 * Count lines whose first column is at most 9 chars and has no space or hyphen after its first char.
 */
fun countShortWords(context: Context, fileName: String): Int {
    return context.assets.open("data/$fileName").bufferedReader().use { reader ->
        reader.readLines().count { line ->
            if (line.isEmpty() || line.trim().startsWith("//")) return@count false
            val spanish = line.trim().split("|")[0].trim()
            // indexOf returns -1 when absent and 0 only at the first char, so "<= 0" rejects a
            // space or hyphen anywhere after it. For example, "agua-viva" has a hyphen at 4 and is
            // not counted.
            spanish.length <= 9 && spanish.indexOf(" ") <= 0 && spanish.indexOf("-") <= 0
        }
    }
}

fun loadLessonItems(context: Context, fileName: String): ArrayList<VocabWord> {
    val list = ArrayList<VocabWord>()
    context.assets.open("data/$fileName").bufferedReader().use { reader ->
        reader.forEachLine { line ->
            if(line.isNotEmpty()) {
                if(line.trim().startsWith("//")){
                    return@forEachLine
                }

                // Each line needs at least four '|' fields or indexing throws. Fields five and six
                // are optional.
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
                item.setNote("")
                if (parts.size >= 5) {
                    val fullGender = parts[4];
                    val fileword = fullGender.trim()
                    // Only the text "1" sets gender true. Any other value sets it false.
                    val newGender = fileword.equals("1", ignoreCase = true)
                    item.setGender(newGender)
                }

              if (parts.size >= 6) {
                  val nextPartExtended = parts[5];
                    // Optional key=value pairs joined by '&'
                    val keyValuePairs = nextPartExtended.trim().split("&")
                    for (kv in keyValuePairs) {
                        val kvParts = kv.split("=")
                        val key = kvParts[0].trim()
                        // Every '&' pair must contain '=', or indexing kvParts[1] throws. The
                        // value is kept untrimmed.
                        val value = kvParts[1]
                        // Only the "pl" key is recognised, in any case. Other keys are ignored.
                        if (key.equals("pl", ignoreCase = true)) {
                            item.setPlural(value)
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
    // Both bounds are inclusive, so randomBetween(3, 5) is nextInt(3) + 3, giving 3..5. If max <
    // min, nextInt gets a non-positive bound and throws.
    return Random().nextInt((max + 1) - min) + min
}

/**
 * Count topics for a specific level from Topic enum.
 */
fun countLevelsWithValue(level: Int): Int {
    // This returns 0 when no topic has the level.
    return Topic.values().count { it.getLevel() == level }
}

/**
 * Load country quizzes; the correct answer and the three other options are shuffled together.
 *
 * Format: id|question|correct|opt1|opt2|opt3
 */
fun loadCountryQuizzes(context: Context): ArrayList<CountryQuiz> {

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

            // The id in parts[0] is not used.
            val question   = parts[1]
            val correct    = parts[2]
            val opt1       = parts[3]
            val opt2       = parts[4]
            val opt3       = parts[5]

            // The correct answer is added last, then shuffled among the options. It is passed on
            // as text, so matching is by string, not position.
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
    val list = ArrayList<CompoundWord>()
    context.assets.open("data/compoundwords.txt").bufferedReader().use { reader ->
        reader.lines().forEach { line ->
            if(line.isNullOrEmpty()){
                return@forEach
            }

            if (line.trim().startsWith("//")) {
                 return@forEach
            }

            // Each line needs 13 fields. Unlike the other loaders, fields are not trimmed here.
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
    // The name is used as given, with no "data/" prefix. Only IOException becomes an empty string.
    return try {
        val stream = context.assets.open(fileName)
        val buffer = ByteArray(stream.available())
        stream.read(buffer)
        stream.close()
        String(buffer)
    } catch (e: IOException) { "" }
}
