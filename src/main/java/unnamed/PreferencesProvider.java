/*
 * Both methods synchronize on the instance, so two threads making the first getValue call still
 * fetch the file only once. isInitialized becomes true only after getValue has run, and
 * MODE_PRIVATE keeps the file to this app.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.Lazy;

/**
 * Opens the named preferences file of the context on first use.
 */
public final class PreferencesProvider implements Lazy<SharedPreferences> {
    public final Context context;
    public final String name;
    private SharedPreferences value;

    public PreferencesProvider(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    @Override
    public synchronized SharedPreferences getValue() {
        if (value == null) {
            value = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        return value;
    }

    @Override
    public synchronized boolean isInitialized() {
        return value != null;
    }
}
