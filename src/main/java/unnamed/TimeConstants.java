/*
 * Captures a zero constant and the monotonic nanosecond clock once, when the class is first
 * initialized.
 */
package unnamed;

public abstract class TimeConstants {
    public static final int initialValue;
    public static final long startNanos;

    static {
        initialValue = 0;
        startNanos = System.nanoTime();
    }
}
