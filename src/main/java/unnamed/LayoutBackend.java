/*
 * Adds a ValueCallback with a Context and a ListenerExecutor, and removing it needs only the
 * callback.
 */
package unnamed;

import android.content.Context;

public interface LayoutBackend {
    void addListener(Context context, ListenerExecutor executor, ValueCallback callback);

    void removeListener(ValueCallback callback);
}
