/*
 * Lazily maps a MappedIterable: each next() pulls one element from an iterator created once in the
 * constructor and returns mapper.invoke of it, so each instance makes a single pass and remove()
 * is refused.
 */
package unnamed;

import java.util.Iterator;

public final class MappingIterator implements Iterator {
    public final MappedIterable source;
    public final Iterator iterator;

    public MappingIterator(MappedIterable mappedIterable) {
        this.source = mappedIterable;
        this.iterator = mappedIterable.iterable.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        return this.source.mapper.invoke(this.iterator.next());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
