/*
 * Int helpers for larger and smaller values, clamping to bounds, and building descending
 * progressions and half-open ranges.
 */
package ranges;

import kotlin.ranges.IntProgression;

class RangesKt___RangesKt {
    public static int max(int a, int b) {
        // On a tie, max returns a (and min below does too); with equal ints the result is the same
        // either way.
        return a >= b ? a : b;
    }

    public static int min(int a, int b) {
        return a <= b ? a : b;
    }

    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        // Empty bounds are rejected; otherwise coerceIn(15,0,10) returns 10 and coerceIn(-3,0,10)
        // returns 0.
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + '.');
        }
        return value < minimumValue ? minimumValue : value > maximumValue ? maximumValue : value;
    }

    public static IntProgression downTo(int from, int to) {
        // Step -1, so downTo(5,2) yields 5, 4, 3, 2.
        return IntProgression.Companion.fromClosedRange(from, to, -1);
    }

    public static IntRange until(int from, int until) {
        // The upper bound is excluded, so until(0,3) is 0..2. With Integer.MIN_VALUE, until - 1
        // would wrap around to MAX_VALUE, so that case returns the shared empty range instead.
        return until <= Integer.MIN_VALUE ? IntRange.Companion.getEmpty() : new IntRange(from, until - 1);
    }
}
