/*
 * Holds one process-wide flag as an atomic boolean that starts false.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Initialization {
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
}
