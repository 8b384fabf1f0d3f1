/*
 * Runs under Robolectric against the app's real asset files and checks three things: how topic
 * files are parsed and merged, how point progress becomes points, and whether stored scores and
 * cache entries are read back by newly created objects.
 */
package app.vocab

import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AssetDataTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun topicFileParsesFieldsAndHiddenLines() {
        val words = getTopicWords(context, "Colors")
        val first = words[0]
        // The fields map in order to word, english, phonetic and imageName. topic is the name that
        // was asked for.
        assertEquals(listOf("rojo", "red", "ROH-hoh", "red", "Colors"),
            listOf(first.word, first.english, first.phonetic, first.imageName, first.topic))
        assertTrue(words.single { it.word == "dorado" }.isHidden)
        // Colors has exactly one hidden line, "dorado", so the visible list is one entry shorter.
        val visible = parseVisibleEntryFile(context, fileNameForTopic("colors"), "Colors")
        assertEquals(words.size - 1, visible.size)
        assertTrue(visible.none { it.word == "dorado" })
    }

    @Test
    fun allTopicsMergesAndSorts() {
        // "-" asks for every topic at once, and the merged list must come back sorted by
        // lowercased word.
        val all = AssetData.getTopicWords(context, "-")
        val animals = getTopicWords(context, "Animals")
        assertTrue(all.size > animals.size)
        assertTrue(all.map { it.word }.containsAll(animals.map { it.word }))
        assertEquals(all.map { it.word.lowercase() }.sorted(), all.map { it.word.lowercase() })
        // Numbers keep the order of their file
        assertEquals(getTopicWords(context, "Numbers").map { it.word },
            AssetData.getTopicWords(context, "numbers").map { it.word })
    }

    @Test
    fun pointProgressTurnsIntoPoints() {
        val before = ScoreStore.getPoints(context)
        // Adding 250 must yield exactly two more points and leave 10 in pointProgress.
        setPointProgress(pointProgress + 250)
        awardPointsFromProgress(context)
        assertEquals(before + 2, ScoreStore.getPoints(context))
        assertEquals(10, pointProgress)
    }

    @Test
    fun scoreAndCacheSurviveANewInstance() {
        ScoreStore.addScore(context, 5)
        ScoreStore.addScore(context, 3)
        // The expected 8 holds only if the score was 0 before the first add.
        assertEquals(8, ScoreStore.getScore(context))
        val word = getTopicWords(context, "Colors")[1]
        // Each call uses a new CachedData. The checks on "again" therefore prove the values were
        // written to the file, not just kept in one object's memory.
        CachedData(context).saveDoneWord(word, "colors", "5")
        CachedData(context).setBookmark("Animals", true)
        val again = CachedData(context)
        // Word 1 of Colors is "azul", saved under topic "colors" with code "5".
        assertEquals(arrayListOf("azul"), again.getDoneWords("colors", "5"))
        assertEquals(1, again.getTopicProgress("colors")["5"])
        assertTrue(again.isBookmarked("Animals"))
        // The bookmark "Animals" must match a Topic constant's name exactly for getTopics to
        // return it.
        assertEquals(listOf("Animals"), again.getTopics().map { it.level.name })
    }

    @Test
    fun preparePlayerStartsAPreparedPlayer() {
        // Registers media info (duration 300 ms, no preparation delay) for this data source, so
        // the shadow player can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("tone.mp3"), ShadowMediaPlayer.MediaInfo(300, 0))
        val player = MediaPlayer()
        player.setDataSource("tone.mp3")
        player.prepare()
        // preparePlayer receives a player that is already prepared and is expected to start it.
        preparePlayer(player)
        assertTrue(player.isPlaying)
    }
}
