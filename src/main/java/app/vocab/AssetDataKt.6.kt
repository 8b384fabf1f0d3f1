package app.vocab

import android.content.Context
import app.vocab.CountryInfo
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader

// Functions that read vocabulary, expression, topic, fable and avatar data from the app's
// assets and local files.
fun loadExpressions(context: Context, lessonIndex: Int): ArrayList<ExpressionEntry> {
  val list = ArrayList<ExpressionEntry>()
  val inputStream: InputStream =
    context.getAssets().open("data/expression_course/" + getLessonFileName(lessonIndex))
  val inputStreamReader = InputStreamReader(inputStream, Charsets.UTF_8)
  val bufferedReader = BufferedReader(inputStreamReader, 8192)
  try {
    // readLines loads the whole file into memory before the loop starts. The reader is closed in
    // finally even if a line fails to parse.
    for (line: String in bufferedReader.readLines()) {
      // The comment test runs on the trimmed line, so an indented "//" line is skipped as well.
      if (line.length > 0
          && !line.trim().startsWith("//")
      ) {
        // split by |
        val secondSplit: List<String> = line.trim().split("|")
        // Every line that is not empty or a // comment needs at least four |-separated fields, or
        // get(3) throws. The exception leaves this function after the finally block closes the
        // reader.
        val unit: String = secondSplit.get(0).trim()
        val eng: String = secondSplit.get(1).trim()
        val ru: String = secondSplit.get(2).trim()
        // Fields are trimmed, so "  u1 | hello | privet | pic.png" gives "u1", "hello", "privet"
        // and "pic.png". Any fields after the fourth are ignored.
        val pic: String = secondSplit.get(3).trim()
        // Every entry starts with 0 in the fourth argument. The file never supplies that value.
        list.add(ExpressionEntry(unit, eng, ru, 0, pic))
      }
    }

  } finally {
    bufferedReader.close()
  }

  return list
}

fun loadTopicItems(pActivity: Context, topic: String): ArrayList<VocabWord> {
  // The topic is passed on as well as the file name derived from it. Every loadTopic* variant
  // below does exactly the same thing.
  val fName: String = fileNameForTopic(topic)
  return parseEntryFile(pActivity, fName, topic)
}

fun loadTopicEntries(pActivity: Context, topic: String): ArrayList<VocabWord> {
  val fName: String = fileNameForTopic(topic)
  return parseEntryFile(pActivity, fName, topic)
}

fun loadQuizExpressions(context: Context, lessonIndex: Int): ArrayList<ExpressionEntry> {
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
        val secondSplit: List<String> = line.trim().split("|")
        val unit: String = secondSplit.get(0).trim()
        list.add(ExpressionEntry(unit, "", "", 0, ""))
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
      // Matching is by value, so listing 75 before 74 changes nothing. Valid lesson indexes run
      // from 1 to 80.
      75 -> "plants_2.txt"
      74 -> "plants_1.txt"
      76 -> "toys_1.txt"
      77 -> "toys_2.txt"
      78 -> "shops.txt"
      79 -> "amusement_park_1.txt"
      80 -> "amusement_park_2.txt"
      else -> ""
    }
  // The same name is used for both the asset path under "vocab_course/" and the second argument.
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
        val secondSplit: List<String> = line.trim().split("|")
        // The first field must parse as an Int, or toInt throws NumberFormatException. For
        // example, " 07 " trims to "07" and becomes 7.
        val unit: Int = secondSplit.get(0).trim().toInt()
        val eng: String = secondSplit.get(1).trim()
        val ru: String = secondSplit.get(2).trim()
        val de: String = secondSplit.get(3).trim()
        list.add(CountryInfo(unit, eng, ru, de))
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
    val file = File(filePath)
    // Read all lines from the file and return them as a list
    val result: List<String> = file.readLines()
    return result
  } catch (e: Exception) {
    return null
  }
}

fun getAvatarOptions(): ArrayList<AvatarItem> {
  val list = ArrayList<AvatarItem>()
  // Each display name "avatar N" pairs with the key "avatar_N" for N from 1 to 37, in ascending
  // order. A new list is built on every call.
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
