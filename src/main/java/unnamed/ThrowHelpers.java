package unnamed;

import java.io.IOException;

import kotlinx.serialization.UnknownFieldException;

/**
 * Each helper is declared void but always throws, so a caller's code after the call is
 * unreachable. Messages are joined with no separator. For example, throwIllegalStateWithCode(3,
 * "code ") gives "code 3".
 */
public final class ThrowHelpers implements ExceptionHelper {
    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At call sites T is inferred as an unchecked type, so a checked exception escapes without
        // a throws clause.
        throw (T) thrown;
    }

    public static final void throwClassCast() {
        throw new ClassCastException();
    }

    public static final void throwEndIndexError(int i, int i2) {
        // For example, (5, 3) gives "endIndex > string.length: 5 > 3".
        throw new IllegalArgumentException("endIndex > string.length: " + i + " > " + i2);
    }

    public static final void throwIOException(String message) {
        // The IOException leaves undeclared through rethrow. Callers must not assume only
        // unchecked exceptions come out.
        try {
            throw new IOException(message);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Unlike throwIOException, this declares IOException, so callers must handle it.
     */
    public static final void throwIOExceptionFor(String message, Object obj) throws IOException {
        throw new IOException(message + obj);
    }

    public static final void throwIOExceptionWithIndex(int i, String str) {
        try {
            throw new IOException(str + i);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static final void throwIllegalArgument(String str) {
        throw new IllegalArgumentException(str);
    }

    public static final void throwIllegalArgumentAt(String str, int i, Object obj) {
        throw new IllegalArgumentException(str + i + obj);
    }

    public static final void throwIllegalArgumentDetail(String str, Object obj) {
        throw new IllegalArgumentException(str + obj);
    }

    public static final void throwIllegalArgumentFor(String str, Object obj) {
        throw new IllegalArgumentException(str + obj);
    }

    public static final void throwIllegalArgumentIndexed(String str, int i, Object obj) {
        throw new IllegalArgumentException(str + i + obj);
    }

    public static final void throwIllegalArgumentLong(String str, long j, Object obj) {
        throw new IllegalArgumentException(str + j + obj);
    }

    public static final void throwIllegalArgumentValues(Object obj, Object obj2) {
        throw new IllegalArgumentException("" + obj + obj2);
    }

    public static final void throwIllegalArgumentWithValue(String str, Object obj) {
        throw new IllegalArgumentException(str + obj);
    }

    public static final void throwIllegalIndex(int i, Object obj) {
        // For example, (-1, "list") gives "Illegal index -1, list expects only non-negative
        // indices".
        throw new IllegalArgumentException("Illegal index " + i + ", " + obj + " expects only non-negative indices");
    }

    public static final void throwIllegalStateFor(String str, Object obj) {
        throw new IllegalStateException(str + obj);
    }

    public static final void throwIllegalStateMessage(String str) {
        throw new IllegalStateException(str);
    }

    public static final void throwIllegalStateWithCode(int i, String str) {
        throw new IllegalStateException(str + i);
    }

    public static final void throwIllegalStateWithObject(String str, Object obj) {
        throw new IllegalStateException(str + obj);
    }

    public static final void throwIllegalStateWithValue(String str, Object obj) {
        throw new IllegalStateException(str + obj);
    }

    public static final void throwIndexOutOfBounds(String str, int i, Object obj, int i2, Object obj2) {
        throw new IndexOutOfBoundsException(str + i + obj + i2 + obj2);
    }

    public static final void throwNoSuchField(String str, Object obj) {
        // NoSuchFieldException is checked and leaves undeclared here through rethrow.
        try {
            throw new NoSuchFieldException(str + obj);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static final void throwNullPointer(String str) {
        throw new NullPointerException(str);
    }

    public static final void throwRuntime(String str) {
        throw new RuntimeException(str);
    }

    public static final void throwSerializationError() {
        throw new SerializationError();
    }

    public static final void throwUnknownField(int i) {
        throw new UnknownFieldException(i);
    }

    public static final void throwUnsupported(String str) {
        throw new UnsupportedOperationException(str);
    }
}
