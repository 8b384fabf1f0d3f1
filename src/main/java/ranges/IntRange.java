/*
 * Closed int range with step 1, built on Kotlin's IntProgression. A range is empty when first >
 * last, and equality and hashing are by value. One shared EMPTY instance, 1..0, is reachable
 * through getEMPTY or Companion.getEmpty.
 */
package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {

    /**
     * 1..0 is empty because its first element is greater than its last.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public static final Companion Companion = new Companion(null);

    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Any two empty ranges are equal whatever their bounds, so 5..2 equals 1..0; otherwise
            // both endpoints must match.
            if (!isEmpty() || !((IntRange) other).isEmpty()) {
                if (getFirst() != ((IntRange) other).getFirst() || getLast() != ((IntRange) other).getLast()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public int hashCode() {
        if (isEmpty()) {
            // All empty ranges return -1, which keeps hashCode consistent with equals treating
            // them as equal.
            return -1;
        }
        // For example, 2..5 hashes to 2*31+5 = 67.
        return (getFirst() * 31) + getLast();
    }

    public static final IntRange getEMPTY() {
        return EMPTY;
    }

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    public Integer getEndInclusive() {
        return Integer.valueOf(getLast());
    }

    public Integer getStart() {
        return Integer.valueOf(getFirst());
    }

    @Override
    public String toString() {
        return getFirst() + ".." + getLast();
    }

    public static final class Companion {
        private Companion() {
        }

        public final IntRange getEmpty() {
            return IntRange.getEMPTY();
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
