/*
 * Mutable one-value box that prints as its value, or as "null" when unset.
 */
package unnamed;

import java.io.Serializable;

public final class ValueHolder implements Serializable {
    public Object value;

    @Override // java.lang.Object
    public final String toString() {
        return String.valueOf(this.value);
    }
}
