/*
 * Iterator over an arithmetic progression that runs from a start toward an inclusive end by a
 * fixed step and yields unboxed ints. Values are produced until the end value itself has been
 * returned.
 */
package ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    private final int step;
    private final int end;

    private boolean hasNextValue;
    private int next;

    /**
     * The iterator starts empty when the start already lies past the end in the step's direction,
     * and next is then parked on end. For example, (1,3,1) yields 1, 2, 3, while (5,1,1) yields
     * nothing.
     */
    public IntProgressionIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        boolean z = true;
        if (step > 0) {
            if (start > end) {
                z = false;
            }
        } else if (start < end) {
            z = false;
        }
        this.hasNextValue = z;
        this.next = !z ? end : start;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Reaching end returns it once and clears the flag instead of stepping past it, so
        // (MAX_VALUE-1, MAX_VALUE, 1) yields both values without overflow.
        if (value == this.end) {
            if (!this.hasNextValue) {
                throw new NoSuchElementException();
            }
            this.hasNextValue = false;
        } else {
            this.next = value + this.step;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return this.hasNextValue;
    }
}
