/*
 * A one-argument function from any value to any value, and MappedIterable holds one as its mapper.
 */
package unnamed;

public interface Mapper {
    Object invoke(Object value);
}
