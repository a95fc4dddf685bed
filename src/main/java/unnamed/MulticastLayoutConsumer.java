package unnamed;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands each layout of one Context to all its listeners. A listener added after a layout came gets
 * the last one at once. listeners and the last value are guarded by lock.
 */
public final class MulticastLayoutConsumer {
    public final Set listeners;
    public final ReentrantLock lock;
    public WindowLayoutInfoValue lastValue;

    public MulticastLayoutConsumer(Context context) {
        this.listeners = new LinkedHashSet();
        this.lock = new ReentrantLock();
    }

    public final void addListener(ValueCallback listener) {
        this.lock.lock();
        try {
            if (this.lastValue != null) {
                listener.accept(this.lastValue);
            }
            this.listeners.add(listener);
        } finally {
            this.lock.unlock();
        }
    }

    public final void accept(WindowLayoutInfo info) {
        this.lock.lock();
        try {
            WindowLayoutInfoValue value = new WindowLayoutInfoValue(info.getDisplayFeatures());
            this.lastValue = value;
            for (Object listener : this.listeners) {
                ((ValueCallback) listener).accept(value);
            }
        } finally {
            this.lock.unlock();
        }
    }
}
