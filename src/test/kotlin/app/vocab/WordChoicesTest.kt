/*
 * Checks WordChoices under Robolectric using words whose four fields are the same string, so only
 * the Spanish word tells them apart.
 */
package app.vocab

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WordChoicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun w(s: String) = VocabWord(app, s, s, s, s)

    @Test
    fun distinctChoicesSkipWordsLikeTheAnswer() {
        val answer = w("gato")
        val c = WordChoices()
        // "Gato" and "GATO" equal the answer when case is ignored, so they are skipped. The answer
        // joins the first three other words, perro, vaca and mono, and "oso" is left out.
        c.buildChoicesDistinct(4, arrayListOf(w("Gato"), w("perro"), w("GATO"), w("vaca"), w("mono"), w("oso")), answer)
        assertEquals(listOf("gato", "mono", "perro", "vaca"), c.choices!!.map { it.word }.sorted())
        assertEquals(answer, c.answer)
        // Too few other words give fewer choices, the answer still among them
        c.buildChoicesDistinct(4, arrayListOf(w("gato"), w("perro")), answer)
        assertEquals(listOf("gato", "perro"), c.choices!!.map { it.word }.sorted())
    }

    @Test
    fun plainChoicesTakeTheFirstWordsAndResetEnabled() {
        val c = WordChoices()
        c.enabled = true
        // buildChoices does not skip a word equal to the answer. The answer plus the list's first
        // two words give three choices with "gato" twice, and enabled is set back to false.
        c.buildChoices(3, arrayListOf(w("gato"), w("perro"), w("vaca")), w("gato"))
        assertEquals(listOf("gato", "gato", "perro"), c.choices!!.map { it.word }.sorted())
        assertFalse(c.enabled)
        assertTrue(c.choices!!.contains(c.answer))
    }
}
