/*
 * Sends requests the way the screens do, through App's Volley queue and through PRDownloader, to a
 * server started once for the class over the files in stubs/server. Volley and the downloader
 * deliver their callbacks on the main looper, which Robolectric does not run by itself, so every
 * request is followed by idleUntil. The user tests create users with newUser, then reuse the
 * returned userid and passcode in later calls.
 */
package com.ixtebex.spanishforkid

import android.os.Looper
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.io.File

/** The app's fixed server URLs, reached through App's request queue, answered by the stand-in (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class AppServersTest {

    companion object {
        /**
         * lateinit because startStandIn sets it before any test runs.
         */
        private lateinit var standIn: StandInServer

        @BeforeClass @JvmStatic fun startStandIn() { standIn = StandInServer.start(File("stubs/server")) }
        @AfterClass @JvmStatic fun stopStandIn() { standIn.close() }
    }

    /** Responses are delivered on the main looper: idle it until the callback ran. */
    private fun idleUntil(done: () -> Boolean) {
        // Gives up after 10 seconds instead of hanging. The callers' own checks then fail on the
        // missing result.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // Runs the tasks queued on the main looper, where the replies are delivered. The short
            // sleep gives the network threads time to work.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A form POST as the screens send it. */
    private fun post(url: String, params: Map<String, String>): String {
        var reply: String? = null
        var error: VolleyError? = null
        // getParams is overridden so Volley sends the map as the POST's form-encoded body.
        val request = object : StringRequest(Request.Method.POST, url, { reply = it }, { error = it }) {
            override fun getParams(): Map<String, String> = params
        }
        App.getAppInstance().addToRequestQueue(request, "test")
        idleUntil { reply != null || error != null }
        // A Volley error fails the test with the URL attached, showing which call broke.
        error?.let { throw AssertionError("$url: $it", it) }
        return reply!!
    }

    /**
     * The reply is a JSON array whose first object holds the new user's userid and passcode.
     */
    private fun newUser(name: String, score: Int): JSONObject = JSONArray(post("https://server.example/api/new_user_v4.php",
        mapOf("username" to name, "score" to "$score", "avatar" to "avatar 3"))).getJSONObject(0)

    @Test
    fun userIsCreatedAndReadBackByPasscode() {
        val user = newUser("Ann", 120)
        val id = user.getInt("userid").toString()
        val passcode = user.getString("passcode")
        assertEquals(6, passcode.length)
        val asked = JSONArray(post("https://server.example/api/get_passcode.php", mapOf("userid" to id)))
        assertEquals(passcode, asked.getJSONObject(0).getString("passcode"))

        // sync_user needs both the id and the passcode and returns the name, score and avatar the
        // user was created with.
        val synced = JSONArray(post("https://server.example/api/sync_user.php", mapOf("userid" to id, "passcode" to passcode)))
        val back = synced.getJSONObject(0)
        assertEquals(listOf("Ann", 120, "avatar 3"), listOf(back.getString("name"), back.getInt("score"), back.getString("avatar")))
        // a wrong passcode gets the empty array the screen reads as "Incorrect Passcode"
        assertEquals(0, JSONArray(post("https://server.example/api/sync_user.php", mapOf("userid" to id, "passcode" to "ZZZZZ0"))).length())
    }

    @Test
    fun submittedScoreIsRankedOnBothBoards() {
        // Bea starts at 1000000. Cid then submits 1000001, one point more, so Cid must rank first
        // and Bea second.
        val first = newUser("Bea", 1_000_000).getInt("userid")
        val climber = newUser("Cid", 10).getInt("userid")
        // The fields mirror a leaderboard submission: score, pending addscore, profile, each
        // course value and board page 0.
        val board = JSONArray(post("https://leaderboard.example/s4k/getscores_v5.php", mapOf("userid" to "$climber",
            "score" to "1000001", "addscore" to "7", "name" to "Cid", "avatar" to "avatar 5", "abccourse" to "2",
            "vocabcourse" to "3", "preschool" to "1", "page" to "0")))
        // Array 0 holds the sender's own rank row, and array 1 holds the ranked rows of the page.
        assertEquals(1, board.getJSONArray(0).getJSONObject(0).getInt("rank"))
        val rows = board.getJSONArray(1)
        assertEquals(listOf(climber, first), listOf(rows.getJSONObject(0).getInt("userid"), rows.getJSONObject(1).getInt("userid")))

        val daily = JSONArray(post("https://scores.example/s4k/get_daily_scores.php",
            mapOf("userid" to "$climber", "addscore" to "0", "name" to "Cid", "avatar" to "avatar 5")))
        // rank is 1-based, so rank minus 1 indexes Cid's row in the page. The daily score expected
        // there is 7, the addscore from the earlier submission, since this call sends 0.
        val row = daily.getJSONArray(1).getJSONObject(daily.getJSONArray(0).getJSONObject(0).getInt("rank") - 1)
        assertEquals(listOf(climber, 7), listOf(row.getInt("userid"), row.getInt("score")))
    }

    @Test
    fun storyAudioIsDownloadedByPRDownloader() {
        val dir = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "fables")
        var done = false
        var failed: Error? = null
        PRDownloader.download("http://media.example/fables/1.mp3", dir.path, "1.mp3").build()
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() { done = true }
                override fun onError(error: Error) { failed = error }
            })
        idleUntil { done || failed != null }
        assertEquals(null, failed?.serverErrorMessage)
        // The downloaded file must match, byte for byte, the file served from stubs/server.
        assertArrayEquals(File("stubs/server/fables/1.mp3").readBytes(), File(dir, "1.mp3").readBytes())
    }

    @Test
    fun wordMeaningsComeFromTheDictionaryAndAnUnknownWordHasNone() {
        val url = "http://api.example/americanenglish/getenword_v2.php"
        val dog = JSONObject(post(url, mapOf("w" to "dog")))
        // Each entry's "row" is itself a JSON string, so it is parsed a second time.
        val meaning = JSONObject(dog.getJSONArray("meanings").getJSONObject(0).getString("row"))
        val synonym = JSONObject(dog.getJSONArray("synonyms").getJSONObject(0).getString("row"))
        // The first meaning and the first synonym must share a synsetid.
        assertEquals(meaning.getString("synsetid"), synonym.getString("synsetid"))
        assertEquals("n", meaning.getString("pos"))

        val unknown = JSONObject(post(url, mapOf("w" to "xylograph")))
        // An unknown word still gets all three arrays, each empty, rather than an error.
        assertEquals(listOf(0, 0, 0), listOf("meanings", "samples", "synonyms").map { unknown.getJSONArray(it).length() })
    }
}
