/*
 * Helpers for the tests of screens that talk to servers. idleUntil polls the main looper until a
 * Volley reply has been handled. post sends a form POST to the local server to prepare data or
 * read it back. newUser and syncUser wrap two endpoints and return the JSON each sends back.
 */
package com.ixtebex.spanishforkid.funnyui

import android.os.Looper
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** For the screens that call the servers: the stand-in (stubs/server) answers, reached through the hosts file. */
object StandIn {
    /** Volley answers on the main looper: idle it until the screen has what it waits for. */
    fun idleUntil(done: () -> Boolean) {
        // Allows 10 s in all, with 10 ms sleeps between idles.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Checked again after the loop, so a timeout throws instead of returning quietly.
        if (!done()) throw AssertionError("the screen got no answer")
    }

    /** A form POST straight to the stand-in (plain http: it answers both), to set up or read back what the screens stored. */
    fun post(url: String, vararg params: Pair<String, Any>): JSONArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { out ->
            out.write(params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second.toString(), "UTF-8") }.toByteArray())
        }
        // The reply body must be a JSON array, or the JSONArray constructor throws.
        return JSONArray(conn.inputStream.use { String(it.readBytes()) })
    }

    /**
     * Returns the first object of the reply array.
     */
    fun newUser(name: String, score: Int, avatar: String) =
        post("http://server.example/api/new_user_v4.php", "username" to name, "score" to score, "avatar" to avatar).getJSONObject(0)

    fun syncUser(id: Int, passcode: String) =
        post("http://server.example/api/sync_user.php", "userid" to id, "passcode" to passcode)
}
