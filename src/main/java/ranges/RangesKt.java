/*
 * Public entry point whose static methods each forward unchanged to the same-named method of the
 * package-private RangesKt___RangesKt, so code outside the package can call them.
 */
package ranges;

import kotlin.ranges.IntProgression;

public final class RangesKt extends RangesKt___RangesKt {
    public static int max(int a, int b) {
        return RangesKt___RangesKt.max(a, b);
    }

    public static int min(int a, int b) {
        return RangesKt___RangesKt.min(a, b);
    }

    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        return RangesKt___RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    public static IntProgression downTo(int from, int to) {
        return RangesKt___RangesKt.downTo(from, to);
    }

    public static IntRange until(int from, int until) {
        return RangesKt___RangesKt.until(from, until);
    }
}
