/*
 * Keeps the display features that MulticastLayoutConsumer copies from each WindowLayoutInfo.
 */
package unnamed;

import java.util.List;

public final class WindowLayoutInfoValue {
    public final List displayFeatures;

    public WindowLayoutInfoValue(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
