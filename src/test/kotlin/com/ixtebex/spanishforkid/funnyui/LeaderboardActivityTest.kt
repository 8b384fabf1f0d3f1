/*
 * Tests the overall and daily leaderboards against a StandInServer started once for the class from
 * stubs/server. seedAndBeP100 creates 120 players, posts a daily score for each, and makes this
 * device player P100. Tests must wait for loaded after opening a board and after each page button,
 * because a board is only ready once its loading view is GONE. Board pages hold 100 players plus a
 * header row.
 */
package com.ixtebex.spanishforkid.funnyui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import app.vocab.ScoreStore
import com.ixtebex.spanishforkid.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LeaderboardActivityTest {
    companion object {
        private lateinit var server: StandInServer
        /**
         * Kept at class level with the server, so players made by an earlier test are reused and
         * only the missing ones are created.
         */
        private val ids = ArrayList<Int>()
        @BeforeClass @JvmStatic fun start() { server = StandInServer.start(File("stubs/server")) }
        @AfterClass @JvmStatic fun stop() { server.close() }
    }

    private val ctx = RuntimeEnvironment.getApplication()

    /** 120 players, P1 first on both boards; this device is P100, rank 100: the last row of page 0. */
    private fun seedAndBeP100() {
        for (i in ids.size + 1..120) {
            // The overall score is 10_000 - 10 * i, so P1 has 9990 and P120 8800; the daily score
            // is 1000 - i, so P1 has 999. Both order players as P1 first.
            val id = StandIn.newUser("P$i", 10_000 - 10 * i, "avatar 3").getInt("userid")
            StandIn.post("http://scores.example/s4k/get_daily_scores.php", "userid" to id, "addscore" to 1000 - i, "name" to "P$i", "avatar" to "avatar 3")
            ids.add(id)
        }
        // ids is zero-based, so ids[99] is P100.
        ScoreStore.setUserId(ctx, ids[99])
        ScoreStore.setUserName(ctx, "P100")
        // 9000 equals P100's seeded score, 10_000 - 10 * 100.
        ScoreStore.setScore(ctx, 9000)
    }

    private fun Activity.list() = findViewById<ListView>(R.id.lstList)

    /** Rank and name of a row (row 0 is the header). */
    private fun Activity.row(i: Int): List<String> {
        // Builds row views from the adapter directly; row 0 is the header.
        val v = list().adapter.getView(i, null, list())
        return listOf(v.findViewById<TextView>(R.id.rank).text.toString(), v.findViewById<TextView>(R.id.name).text.toString())
    }

    private fun Activity.tap(button: Int) {
        findViewById<Button>(button).performClick()
        loaded()
    }

    /**
     * Idles until the loading view becomes GONE.
     */
    private fun Activity.loaded() = StandIn.idleUntil { findViewById<View>(R.id.loading).visibility == View.GONE }

    private fun Activity.myRank() = findViewById<TextView>(R.id.myrank).text.toString()

    @Test
    fun pagesThroughTheBoardAndFindsTheUsersPage() {
        seedAndBeP100()
        // as StartScreenForm opens it: no extras
        val board = Robolectric.buildActivity(LeaderboardActivity::class.java, Intent(ctx, LeaderboardActivity::class.java)).setup().get()
        board.loaded()
        assertEquals("Me #100", board.myRank())
        // 101 rows are the header plus ranks 1 to 100.
        assertEquals(listOf(101, listOf("1", "P1")), listOf(board.list().count, board.row(1)))

        board.tap(R.id.btnNextPage)
        // The second page holds the header plus ranks 101 to 120: 21 rows.
        assertEquals(listOf(21, listOf("101", "P101")), listOf(board.list().count, board.row(1)))
        board.tap(R.id.btnYourPage) // rank 100 is on page 0
        assertEquals(listOf("100", "P100"), board.row(100))

        board.tap(R.id.btnNextPage)
        board.tap(R.id.btnNextPage) // past the last page: back to the top
        assertEquals(listOf(101, listOf("1", "P1")), listOf(board.list().count, board.row(1)))
    }

    @Test
    fun theDailyBoardOpensFromTheBoardAndPagesThroughTheDaysScores() {
        seedAndBeP100()
        val board = Robolectric.buildActivity(LeaderboardActivity::class.java, Intent(ctx, LeaderboardActivity::class.java)).setup().get()
        board.loaded()
        board.findViewById<Button>(R.id.btnDailyBoard).performClick()
        // The tap only records the intent; the daily board is then built from that intent.
        val intent = shadowOf(board).nextStartedActivity
        assertEquals(LeaderboardDailyActivity::class.java.name, intent.component!!.className)

        val daily = Robolectric.buildActivity(LeaderboardDailyActivity::class.java, intent).setup().get()
        daily.loaded()
        assertEquals("Me #100", daily.myRank())
        val first = daily.list().adapter.getView(1, null, daily.list())
        // P1's daily score is 1000 - 1.
        assertEquals(listOf("P1", "999"), listOf(first.findViewById<TextView>(R.id.name).text.toString(), first.findViewById<TextView>(R.id.score).text.toString()))
        daily.tap(R.id.btnNextPage)
        assertEquals(listOf("101", "P101"), daily.row(1))
        daily.tap(R.id.btnYourPage)
        assertEquals(listOf("100", "P100"), daily.row(100))
    }

    @Test
    fun withoutANameTheBoardAsksForOne() {
        // No player is seeded and no name is set here.
        val board = Robolectric.buildActivity(LeaderboardActivity::class.java, Intent(ctx, LeaderboardActivity::class.java)).setup().get()
        board.loaded()
        // With no name there is no rank after the "#".
        assertEquals("Me#", board.myRank())
        assertEquals("You need to set your name to submit your score", board.findViewById<TextView>(R.id.info).text.toString())
    }
}
