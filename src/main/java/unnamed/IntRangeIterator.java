/*
 * Walks an arithmetic run of ints from first to last, counting up for a positive step and down
 * otherwise, and boxes each value for the plain Iterator interface.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
    public final int step;
    public final int end;
    public boolean hasNext;
    public int next;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        // The range is empty when the bounds point against the step, e.g. first 5, last 3, step 1
        // gives false.
        boolean hasNext = step > 0 ? first <= last : first >= last;
        this.hasNext = hasNext;
        // For an empty range next is parked on last, so a call to nextInt lands in the end branch
        // and throws.
        this.next = hasNext ? first : last;
    }

    @Override // java.util.Iterator
    public boolean hasNext() {
        return this.hasNext;
    }

    @Override // java.util.Iterator
    public Object next() {
        return nextInt();
    }

    public int nextInt() {
        int i = this.next;
        // Stepping must land exactly on end; e.g. 1 to 7 by 3 yields 1, 4, 7, and a fourth call
        // throws.
        if (i != this.end) {
            this.next = this.step + i;
        } else if (this.hasNext) {
            this.hasNext = false;
        } else {
            throw new NoSuchElementException();
        }
        return i;
    }

    @Override // java.util.Iterator
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
