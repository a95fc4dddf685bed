// Stands in for the device's window extension (androidx.window.extensions): keeps the layout
// listeners of each Activity and reports the device's current layout to them.
package androidx.window.extensions.layout;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class WindowLayoutComponent {
    public final Map<Consumer<WindowLayoutInfo>, Activity> listeners = new LinkedHashMap<>();
    public WindowLayoutInfo layout = new WindowLayoutInfo(new ArrayList());

    public void addWindowLayoutInfoListener(Activity activity, Consumer<WindowLayoutInfo> listener) {
        listeners.put(listener, activity);
        listener.accept(layout);
    }

    public void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> listener) {
        listeners.remove(listener);
    }
}
