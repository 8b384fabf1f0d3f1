/*
 * Checks SpeakForm on the Animals topic. Speak starts a Spanish speech recognizer for a result,
 * and the test answers that request itself with one heard phrase. A wrong phrase changes only the
 * message. The shown word scores 6 and joins the cache's done words even in another case or padded
 * with spaces or punctuation. Without the RECORD_AUDIO grant, Speak asks for that permission and
 * starts no recognizer.
 */
package com.ixtebex.spanishforkid.funnyui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import app.vocab.ScoreStore
import app.vocab.getCache
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.funnyui.TopicScreen.app
import com.ixtebex.spanishforkid.funnyui.TopicScreen.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeakFormTest {
    /** Taps Speak and answers the recognizer's request with what it heard. */
    private fun say(a: SpeakForm, heard: String) {
        a.findViewById<View>(R.id.btnSpeak).performClick()
        // Robolectric keeps the started-for-result Intent. receiveResult passes the reply back to
        // the form as if the recognizer had answered.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        assertEquals("es-ES", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(heard)))
        TopicScreen.idle()
    }

    @Test
    fun heardWordIsCheckedScoredAndRecorded() {
        // The grant comes first, so Speak goes to the recognizer instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = TopicScreen.open(SpeakForm::class.java, "Animals")
        val word = text(a, R.id.textWord)

        say(a, "gallina azul")
        assertEquals("WRONG!\nTRY AGAIN", text(a, R.id.textInfo))
        assertEquals(0, ScoreStore.getScore(app))

        // Case, spaces and . ! ? , do not count
        say(a, " " + word.uppercase() + "!")
        assertEquals("AWESOME!\nYour pronunciation is correct.", text(a, R.id.textInfo))
        assertEquals(6, ScoreStore.getScore(app))
        // The word is recorded in the cache under "animals" and "14".
        assertTrue(getCache()!!.getDoneWords("animals", "14").contains(word))

        a.findViewById<View>(R.id.btnNext).performClick()
        // Next shows a different word and puts the message back to its prompt.
        assertTrue(text(a, R.id.textWord) != word)
        assertEquals("Tap to Speak", text(a, R.id.textInfo))
    }

    @Test
    fun withoutMicrophoneItAsksInsteadOfListening() {
        val a = TopicScreen.open(SpeakForm::class.java, "Animals")
        a.findViewById<View>(R.id.btnSpeak).performClick()
        // Drains every started-for-result Intent; nextStartedActivityForResult gives null once
        // none is left, and that ends the sequence.
        val started = generateSequence { shadowOf(a).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertFalse(RecognizerIntent.ACTION_RECOGNIZE_SPEECH in started)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
    }
}
