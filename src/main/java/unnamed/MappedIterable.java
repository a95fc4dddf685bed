package unnamed;

import java.util.Iterator;

/**
 * A lazy view of iterable with mapper applied to each element.
 */
public final class MappedIterable implements Iterable {
    public final Iterable iterable;
    public final Mapper mapper;

    public MappedIterable(Iterable iterable, Mapper mapper) {
        this.iterable = iterable;
        this.mapper = mapper;
    }

    @Override
    public final Iterator iterator() {
        return new MappingIterator(this);
    }
}
