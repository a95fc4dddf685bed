package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * Hands string checks and splitting on to Kotlin's text functions.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    // defaultMask is the compiled default-argument mask of the caller; the split itself is the
    // same for every mask.
    public static List<String> split(String text, String[] delimiters, int limit, int defaultMask) {
        return StringsKt.split(text, delimiters, false, limit);
    }
}
