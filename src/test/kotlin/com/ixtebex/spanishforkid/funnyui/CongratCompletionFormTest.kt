/*
 * Opens CongratCompletionForm directly from intents shaped like the ones its callers send, and
 * checks the bonus text and the title it shows. The bonus is chosen from course_type and, for
 * courses, from level. course_title is shown as given.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.ixtebex.spanishforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CongratCompletionFormTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(intent: Intent) =
        Robolectric.buildActivity(CongratCompletionForm::class.java, intent).setup().get()

    private fun CongratCompletionForm.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theBonusFollowsTheCourseAndItsLevel() {
        // ABCScenesForm, a letter finished
        val abc = open(Intent(app, CongratCompletionForm::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            .putExtra("course_type", 0).putExtra("course_title", "b"))
        // Type 0 shows +60 with no level extra.
        assertEquals("+60", abc.text(R.id.bonusText))
        assertEquals("b", abc.text(R.id.txtText2))
        abc.findViewById<Button>(R.id.btnContinue).performClick()
        // Continue finishes the form.
        assertTrue(abc.isFinishing)

        // PuzzleGameForm, the last step of a preschool (1) or vocabulary (2) course lesson
        for ((level, bonus) in listOf(1 to "+100", 2 to "+180")) {
            val course = open(Intent(app, CongratCompletionForm::class.java).addFlags(1073741824)
                .putExtra("course_type", 1).putExtra("course_title", "Animals").putExtra("level", level))
            assertEquals(bonus, course.text(R.id.bonusText))
            assertEquals("Animals", course.text(R.id.txtText2))
        }
    }
}
