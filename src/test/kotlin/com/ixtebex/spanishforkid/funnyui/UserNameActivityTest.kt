/*
 * Runs UserNameActivity against the server that StandInServer starts once for the class. The tests
 * cover creating a user, editing the name and avatar, showing the passcode again, restoring a user
 * by passcode, and refusing a short name or an unknown user. ScoreStore holds the device's user
 * id, name, score and avatar, and StandIn.syncUser reads back what the server holds for an id and
 * a code.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.vocab.ScoreStore
import app.vocab.isRequestInProgress
import com.ixtebex.spanishforkid.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import server.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserNameActivityTest {
    /**
     * The server is started before the first test and closed after the last, so every test shares
     * it.
     */
    companion object {
        private lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun start() { server = StandInServer.start(File("stubs/server")) }
        @AfterClass @JvmStatic fun stop() { server.close() }
    }

    private val ctx = RuntimeEnvironment.getApplication()

    /** As StartScreenForm opens it: no extras. */
    private fun open() = Robolectric.buildActivity(UserNameActivity::class.java, Intent(ctx, UserNameActivity::class.java)).setup().get()

    private fun UserNameActivity.info() = findViewById<TextView>(R.id.info).text.toString()

    private fun UserNameActivity.save(name: String) {
        findViewById<EditText>(R.id.username).setText(name)
        findViewById<ImageButton>(R.id.accept).performClick()
    }

    /**
     * The stored avatar is "avatar " plus position + 1, so position 4 gives "avatar 5" and
     * position 9 gives "avatar 10".
     */
    private fun UserNameActivity.pickAvatar(position: Int) = findViewById<GridView>(R.id.gridView).performItemClick(null, position, 0)

    @Test
    fun createsEditsAndShowsTheUser() {
        val screen = open()
        screen.pickAvatar(4) // no user yet: kept on the device only
        assertEquals("avatar 5", ScoreStore.getAvatar(ctx))
        // The score set before saving goes out with the new user, and the start screen shows it at
        // the end.
        ScoreStore.setScore(ctx, 40)
        screen.save("Ana")
        assertTrue("in flight", isRequestInProgress())
        screen.findViewById<ImageButton>(R.id.accept).performClick() // ignored while the first is in flight
        StandIn.idleUntil { screen.info().startsWith("Successfully") }

        // The passcode shown is six characters followed by the user id, so id 12 gives eight
        // characters. The first six are the code passed to syncUser.
        val id = ScoreStore.getUserId(ctx)
        val passcode = screen.findViewById<TextView>(R.id.passcode).text.toString()
        assertEquals("Ana", ScoreStore.getUserName(ctx))
        assertEquals(id.toString(), passcode.substring(6))
        val stored = StandIn.syncUser(id, passcode.substring(0, 6)).getJSONObject(0)
        assertEquals(listOf("Ana", 40, "avatar 5"), listOf(stored.getString("name"), stored.getInt("score"), stored.getString("avatar")))
        // No user exists under id + 1, so the second tap created no second user.
        assertEquals("one user for two taps", 0, StandIn.syncUser(id + 1, "").length())

        // A new name keeps the same id and edits the stored user; the avatar pick then sends its
        // own update, which ends with Done.
        screen.save("Anabel")
        StandIn.idleUntil { screen.info().startsWith("Successfully") }
        screen.pickAvatar(9)
        StandIn.idleUntil { screen.info() == "Done." }
        val edited = StandIn.syncUser(id, passcode.substring(0, 6)).getJSONObject(0)
        assertEquals(listOf(id, "Anabel", "avatar 10"), listOf(ScoreStore.getUserId(ctx), edited.getString("name"), edited.getString("avatar")))

        val again = open() // a known user gets the passcode shown
        StandIn.idleUntil { again.findViewById<TextView>(R.id.passcode).text.toString() == passcode }
        assertEquals("Anabel", again.findViewById<EditText>(R.id.username).text.toString())

        // the start screen shows the user
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        // The start screen reads the name and score from ScoreStore.
        val home = Robolectric.buildActivity(StartScreenForm::class.java).setup().get()
        assertEquals(listOf("Anabel", "40"), listOf(R.id.textWelcome, R.id.textScore).map { home.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun restoresAUserByPasscodeAndRefusesAWrongOne() {
        // newUser puts Luis on the server and returns his userid and passcode.
        val user = StandIn.newUser("Luis", 250, "avatar 7")
        val id = user.getInt("userid")
        val screen = open()
        val passcode = screen.findViewById<EditText>(R.id.passcode)

        // Six wrong characters with the right id: a dialog reads Incorrect Passcode and no user id
        // is stored.
        passcode.setText("ZZZZZZ$id")
        screen.findViewById<Button>(R.id.btnSync).performClick()
        // The wait ends once btnSync is enabled again.
        StandIn.idleUntil { screen.findViewById<Button>(R.id.btnSync).isEnabled }
        assertEquals("Incorrect Passcode", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text.toString())
        assertEquals(0, ScoreStore.getUserId(ctx))

        passcode.setText(user.getString("passcode") + id)
        screen.findViewById<Button>(R.id.btnSync).performClick()
        // The right code brings a confirmation dialog. The device takes the user's id, name, score
        // and avatar only after its positive button is clicked.
        StandIn.idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.idleUntil { ScoreStore.getUserId(ctx) > 0 }
        assertEquals(listOf(id, "Luis", 250, "avatar 7"),
            listOf(ScoreStore.getUserId(ctx), ScoreStore.getUserName(ctx), ScoreStore.getScore(ctx), ScoreStore.getAvatar(ctx)))
        assertEquals("Luis", screen.findViewById<EditText>(R.id.username).text.toString())
        assertEquals("250", screen.findViewById<TextView>(R.id.score).text.toString())
    }

    @Test
    fun aShortNameIsRefusedAndAServerErrorIsShown() {
        val screen = open()
        // A name of two blanks is refused before any request starts.
        screen.save("  ")
        assertEquals("Length of name must be between 3 and 20.", screen.info())
        assertFalse(isRequestInProgress())

        ScoreStore.setUserId(ctx, 99_999) // a user the server doesn't know
        screen.save("Eva")
        StandIn.idleUntil { !isRequestInProgress() }
        assertEquals("Error. Please check your internet connection.", screen.info())
    }
}
