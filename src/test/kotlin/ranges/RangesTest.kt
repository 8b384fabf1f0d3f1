/*
 * Checks RangesKt at its edges: coerceIn clamps values and rejects an inverted range with an exact
 * message.
 */
package ranges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RangesTest {
    @Test
    fun coerceInRejectsAnInvertedRange() {
        assertEquals(5, RangesKt.coerceIn(9, 1, 5))
        val e = runCatching { RangesKt.coerceIn(3, 5, 1) }.exceptionOrNull()
        assertTrue(e is IllegalArgumentException)
        assertEquals("Cannot coerce value to an empty range: maximum 1 is less than minimum 5.", e!!.message)
    }

    @Test
    fun untilMinValueIsEmpty() {
        // The last value of 0 until MIN_VALUE would be MIN_VALUE - 1, which wraps to
        // Int.MAX_VALUE; the range must still be empty.
        assertTrue(RangesKt.until(0, Int.MIN_VALUE).isEmpty())
        assertEquals(IntRange.getEMPTY(), RangesKt.until(7, 3))
        assertEquals(listOf(2, 3, 4), RangesKt.until(2, 5).toList())
        assertEquals(listOf(3, 2, 1), RangesKt.downTo(3, 1).toList())
    }
}
