/*
 * A SerializationException subclass that adds no fields or methods.
 */
package unnamed;

import kotlinx.serialization.SerializationException;

public final class SerializationError extends SerializationException {
}
