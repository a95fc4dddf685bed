package unnamed;

import java.util.Objects;

/**
 * Hands equality checks on to the JDK.
 */
public final class Equality {
    private Equality() {
    }

    public static boolean equal(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
