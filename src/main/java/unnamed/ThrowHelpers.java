/*
 * Static helpers that each throw one exception type and never return normally. Each message is
 * built by plain concatenation, with no separators added between the parts. Through rethrow,
 * throwIOException, throwIOExceptionWithIndex and throwNoSuchField raise checked exceptions
 * without a throws clause, while throwIOExceptionFor declares its IOException.
 */
package unnamed;

import java.io.IOException;

import kotlinx.serialization.UnknownFieldException;

public final class ThrowHelpers implements ExceptionHelper {
    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, and the erased cast checks nothing, so
        // the checked exception passes the compiler and is thrown unchanged.
        throw (T) thrown;
    }

    public static final void throwClassCast() {
        throw new ClassCastException();
    }

    /**
     * For example, endIndex 7 and length 5 give "endIndex > string.length: 7 > 5".
     */
    public static final void throwEndIndexError(int endIndex, int length) {
        throw new IllegalArgumentException("endIndex > string.length: " + endIndex + " > " + length);
    }

    public static final void throwIOException(String message) {
        try {
            throw new IOException(message);
        } catch (Throwable th) {
            // Writing throw rethrow(th) tells the compiler this path ends; rethrow itself throws
            // before it can return.
            throw rethrow(th);
        }
    }

    /**
     * Unlike throwIOException, this method declares IOException, so its callers must handle or
     * declare it.
     */
    public static final void throwIOExceptionFor(String message, Object obj) throws IOException {
        throw new IOException(message + obj);
    }

    public static final void throwIOExceptionWithIndex(int i, String message) {
        try {
            throw new IOException(message + i);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static final void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * The parts are joined directly: ("bad ", 3, "x") gives "bad 3x".
     */
    public static final void throwIllegalArgumentAt(String message, int i, Object obj) {
        throw new IllegalArgumentException(message + i + obj);
    }

    public static final void throwIllegalArgumentDetail(String message, Object obj) {
        throw new IllegalArgumentException(message + obj);
    }

    public static final void throwIllegalArgumentFor(String message, Object obj) {
        throw new IllegalArgumentException(message + obj);
    }

    public static final void throwIllegalArgumentIndexed(String message, int i, Object obj) {
        throw new IllegalArgumentException(message + i + obj);
    }

    public static final void throwIllegalArgumentLong(String message, long j, Object obj) {
        throw new IllegalArgumentException(message + j + obj);
    }

    public static final void throwIllegalArgumentValues(Object obj, Object obj2) {
        // The leading "" forces string concatenation, so two null values give "nullnull".
        throw new IllegalArgumentException("" + obj + obj2);
    }

    public static final void throwIllegalArgumentWithValue(String message, Object obj) {
        throw new IllegalArgumentException(message + obj);
    }

    /**
     * For example, -1 with a list prints "Illegal index -1, " followed by the list's toString and
     * " expects only non-negative indices".
     */
    public static final void throwIllegalIndex(int index, Object collection) {
        throw new IllegalArgumentException("Illegal index " + index + ", " + collection + " expects only non-negative indices");
    }

    public static final void throwIllegalStateFor(String message, Object obj) {
        throw new IllegalStateException(message + obj);
    }

    public static final void throwIllegalStateMessage(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * The code is appended after the message: (404, "code ") gives "code 404".
     */
    public static final void throwIllegalStateWithCode(int code, String message) {
        throw new IllegalStateException(message + code);
    }

    public static final void throwIllegalStateWithObject(String message, Object obj) {
        throw new IllegalStateException(message + obj);
    }

    public static final void throwIllegalStateWithValue(String message, Object obj) {
        throw new IllegalStateException(message + obj);
    }

    /**
     * All five parts are concatenated in argument order without separators.
     */
    public static final void throwIndexOutOfBounds(String message, int i, Object obj, int i2, Object obj2) {
        throw new IndexOutOfBoundsException(message + i + obj + i2 + obj2);
    }

    public static final void throwNoSuchField(String message, Object obj) {
        try {
            // NoSuchFieldException is checked, so it also goes through rethrow to leave this
            // undeclared method.
            throw new NoSuchFieldException(message + obj);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static final void throwNullPointer(String message) {
        throw new NullPointerException(message);
    }

    public static final void throwRuntime(String message) {
        throw new RuntimeException(message);
    }

    public static final void throwSerializationError() {
        throw new SerializationError();
    }

    public static final void throwUnknownField(int index) {
        // The index is handed to the kotlinx.serialization UnknownFieldException constructor as
        // is.
        throw new UnknownFieldException(index);
    }

    public static final void throwUnsupported(String message) {
        throw new UnsupportedOperationException(message);
    }
}
