/*
 * Mirrors one preferences file in four in-memory maps, each stored under its own key prefix: a
 * string set per "topic|code" pair, one bookmark set, and an int count per numbered or named
 * sticker. refresh rebuilds the maps from the file. Each record or save call updates a map and
 * then writes only the changed key. sync rewrites the whole file from the maps. The readers look
 * only at memory, so changes made by another instance show up here only after refresh.
 */
package app.vocab

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * The progress cache behind getCache(): the words done per topic and activity, the bookmarked
 * topics and the stickers won. It is held in memory and every change is also written to the
 * SharedPreferences file "cached_data", so a new instance reads back what an earlier one stored.
 *
 * Words are kept per topic (as the callers pass it, lowercased) and activity code, the menu id of
 * the activity in TopicActionsForm ("5" listening easy, "6" medium, "7" hard, "9" 1 picture 1
 * word, "10" vocab quiz, "13" pick a picture, "14" pronunciation, "15" dictation, "16" shuffled
 * word, "17" hangman, "19"/"20" word balloon).
 */
class CachedData(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** "topic|code" to the words done there. */
    private val doneWords = HashMap<String, LinkedHashSet<String>>()
    /**
     * Names of bookmarked Topic constants, as passed to setBookmark. getTopics matches them
     * against the constant names exactly, with no lowercasing.
     */
    private val bookmarks = LinkedHashSet<String>()
    /** Sticker number to how many times it was won. */
    private val numberStickers = HashMap<Int, Int>()
    /** Picture sticker name ("ball_1", "s3_bike") to how many times it was won. */
    private val namedStickers = HashMap<String, Int>()

    init {
        refresh()
    }

    /** Reloads everything from the stored file. */
    fun refresh() {
        // Clearing first makes refresh drop entries whose keys have gone from the file, rather
        // than only adding new ones.
        doneWords.clear()
        bookmarks.clear()
        numberStickers.clear()
        namedStickers.clear()
        // Each stored key is sorted by its prefix and by the type of its value. A key with an
        // unexpected type is skipped, and so is a sticker key whose number does not parse.
        for ((key, value) in prefs.all) {
            if (key.startsWith(WORDS) && value is Set<*>) {
                // The map key is the text after the "words|" prefix, so "words|colors|5" becomes
                // "colors|5".
                doneWords[key.substring(WORDS.length)] =
                    value.filterIsInstance<String>().toCollection(LinkedHashSet())
            } else if (key == BOOKMARKS && value is Set<*>) {
                bookmarks.addAll(value.filterIsInstance<String>())
            } else if (key.startsWith(NUMBER_STICKER) && value is Int) {
                val number = key.substring(NUMBER_STICKER.length).toIntOrNull()
                if (number != null) numberStickers[number] = value
            } else if (key.startsWith(NAMED_STICKER) && value is Int) {
                namedStickers[key.substring(NAMED_STICKER.length)] = value
            }
        }
    }

    /** Writes the whole cache back to the stored file and waits until it is written. */
    fun sync(): Boolean {
        // clear() in the same edit removes every stored key, including any this class never reads,
        // before the maps are written back. commit returns false if the write fails.
        val editor = prefs.edit().clear()
        // A copy of each set is written, so later adds to the in-memory set do not change the set
        // handed to the editor.
        for ((key, words) in doneWords) editor.putStringSet(WORDS + key, HashSet(words))
        editor.putStringSet(BOOKMARKS, HashSet(bookmarks))
        for ((number, count) in numberStickers) editor.putInt(NUMBER_STICKER + number, count)
        for ((name, count) in namedStickers) editor.putInt(NAMED_STICKER + name, count)
        return editor.commit()
    }

    /** Records a word as done in one activity of a topic. A word is counted once. */
    fun saveDoneWord(word: VocabWord, topic: String, code: String) {
        // Topic and code are joined by "|": topic "colors" and code "5" give "colors|5". The topic
        // is used exactly as passed, so savers and readers must agree on its case.
        val key = "$topic|$code"
        val words = doneWords.getOrPut(key) { LinkedHashSet() }
        // add returns false for a word already in the set, so a repeat causes no write. apply
        // writes in the background without waiting.
        if (words.add(word.word)) {
            prefs.edit().putStringSet(WORDS + key, HashSet(words)).apply()
        }
    }

    /** The words done in one activity of a topic, for moveMatchedToEnd. */
    fun getDoneWords(topic: String, code: String): ArrayList<String> {
        // An unknown pair gives an empty list. The result is a copy, in the iteration order of the
        // in-memory set.
        return ArrayList(doneWords["$topic|$code"] ?: emptySet<String>())
    }

    /** Activity code to the number of words done there, for the activities that have any. */
    fun getTopicProgress(topic: String): HashMap<String, Int> {
        val map = HashMap<String, Int>()
        for ((key, words) in doneWords) {
            // substringBeforeLast splits at the last "|", so only the code is cut off. For
            // example, "colors|5" matches topic "colors" and adds entry "5" with the size of its
            // set.
            if (key.substringBeforeLast("|") == topic) {
                map[key.substringAfterLast("|")] = words.size
            }
        }
        return map
    }

    /**
     * One entry per topic of the given Topic level, keyed by its lowercased name: its word count
     * and the words done in any of its activities. A topic whose word file cannot be read gets no
     * entry.
     */
    fun getProgressMap(context: Context, level: Int): HashMap<String, TopicProgress> {
        val map = HashMap<String, TopicProgress>()
        for (t in com.ixtebex.spanishforkid.Topic.values()) {
            if (t.level != level) continue
            // The topic's word count comes from countTopicLines. If reading the topic's file
            // fails, the topic is left out rather than given a zero entry.
            val max = try {
                countTopicLines(context, t.name)
            } catch (e: Exception) {
                continue
            }
            val topic = t.name.lowercase(Locale.getDefault())
            // A set, so a word done in several activities counts once. For example, "rojo" done
            // under codes "5" and "10" adds one to progress, and lowercasing also merges case
            // variants.
            val done = HashSet<String>()
            for ((key, words) in doneWords) {
                if (key.substringBeforeLast("|") == topic) {
                    words.forEach { done.add(it.lowercase(Locale.getDefault())) }
                }
            }
            map[topic] = TopicProgress(max, done.size)
        }
        return map
    }

    /** Returns whether the change was stored. */
    fun setBookmark(topic: String, bookmarked: Boolean): Boolean {
        if (bookmarked) bookmarks.add(topic) else bookmarks.remove(topic)
        // commit blocks until the whole bookmark set is written, and the result tells the caller
        // whether it was stored.
        return prefs.edit().putStringSet(BOOKMARKS, HashSet(bookmarks)).commit()
    }

    fun isBookmarked(topic: String): Boolean = bookmarks.contains(topic)

    /** The bookmarked topics, sorted by title like getAllTopics. */
    fun getTopics(): ArrayList<Topic> {
        val topics = ArrayList<Topic>()
        for (t in com.ixtebex.spanishforkid.Topic.values()) {
            // Only constants whose name is bookmarked become Topic items, so a bookmark that
            // matches no constant is ignored.
            if (bookmarks.contains(t.name)) topics.add(Topic(t))
        }
        topics.sortWith(Comparator { a1, a2 ->
            val s1: String = a1.englishTitle.lowercase(Locale.getDefault())
            val s2: String = a2.englishTitle.lowercase(Locale.getDefault())
            // Titles are compared lowercased, so letter case does not change the order.
            compareValues(s1, s2)
        })
        return topics
    }

    /** Counts one more of the numbered stickers (1 to 36). */
    fun recordSticker(number: Int) {
        // A sticker never won counts from 0, so its first win stores 1.
        val count = (numberStickers[number] ?: 0) + 1
        numberStickers[number] = count
        prefs.edit().putInt(NUMBER_STICKER + number, count).apply()
    }

    /** Counts one more of a picture sticker, named by getPictureName or getS3PictureName. */
    fun recordWord(name: String) {
        val count = (namedStickers[name] ?: 0) + 1
        namedStickers[name] = count
        prefs.edit().putInt(NAMED_STICKER + name, count).apply()
    }

    fun getNumberStickers(): ArrayList<StickerCount> {
        val list = ArrayList<StickerCount>()
        // Numbers are sorted. The !! cannot fail here because each number comes from the map's own
        // keys.
        for (number in numberStickers.keys.sorted()) {
            list.add(StickerCount(number, numberStickers[number]!!))
        }
        return list
    }

    /** The stickers of the second set (getPictureName names). */
    fun getNamedStickers(): ArrayList<StickerItem> = stickerItems(false)

    /** The stickers of the third set (getS3PictureName names, "s3_..."). */
    fun getThirdStickers(): ArrayList<StickerItem> = stickerItems(true)

    private fun stickerItems(third: Boolean): ArrayList<StickerItem> {
        val list = ArrayList<StickerItem>()
        for ((name, count) in namedStickers) {
            // A name starting with "s3_" goes only to the third set. Every other name goes to the
            // second set. The order follows the HashMap and is not sorted.
            if (name.startsWith("s3_") == third) list.add(StickerItem(name, count))
        }
        return list
    }

    /**
     * refresh uses these prefixes to tell stored entries apart. Changing one would leave entries
     * already stored under the old prefix unread.
     */
    private companion object {
        const val PREFS_NAME = "cached_data"
        const val WORDS = "words|"
        const val BOOKMARKS = "bookmarks"
        const val NUMBER_STICKER = "sticker_number|"
        const val NAMED_STICKER = "sticker_name|"
    }
}
