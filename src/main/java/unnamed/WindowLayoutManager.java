/*
 * Shares one multicast layout consumer per context among any number of callbacks and subscribes to
 * the window extensions only for activities. addListener builds the consumer on a context's first
 * callback and either subscribes it through the adapter or, for a non-activity context, feeds it
 * one empty layout; removeListener drops a callback and, once its context has none left, discards
 * the consumer and invokes its stored remove method. All three maps are touched only under the
 * manager lock.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowLayoutManager implements LayoutBackend {
    public final WindowLayoutComponent component;
    public final ExtensionAdapter adapter;
    public final ReentrantLock lock;
    /**
     * Context to the consumer shared by every callback added under it.
     */
    public final LinkedHashMap contextMap;
    /**
     * Callback to the context it was added under, so removeListener can find the consumer from the
     * callback alone.
     */
    public final LinkedHashMap listenerContexts;
    /**
     * Consumer to the subscription needed to unregister it; only consumers built for an Activity
     * get an entry.
     */
    public final LinkedHashMap registrations;

    public WindowLayoutManager(WindowLayoutComponent component, ExtensionAdapter adapter) {
        this.component = component;
        this.adapter = adapter;
        this.lock = new ReentrantLock();
        this.contextMap = new LinkedHashMap();
        this.listenerContexts = new LinkedHashMap();
        this.registrations = new LinkedHashMap();
    }

    @Override
    public final void removeListener(ValueCallback callback) {
        // Any throwable, including checked ones from the invoke call, leaves unchanged through
        // rethrow.
        try {
            lock.lock();
            try {
                Context context = (Context) listenerContexts.get(callback);
                // An unknown callback, or a second removal of the same one, returns without
                // change.
                if (context == null) {
                    return;
                }
                MulticastLayoutConsumer consumer = (MulticastLayoutConsumer) contextMap.get(context);
                if (consumer == null) {
                    return;
                }
                Set listeners = consumer.listeners;
                ReentrantLock consumerLock = consumer.lock;
                // The consumer lock is taken inside the manager lock, so other code holding both
                // must take them in this order to avoid deadlock.
                consumerLock.lock();
                try {
                    listeners.remove(callback);
                } finally {
                    consumerLock.unlock();
                }
                listenerContexts.remove(callback);
                // Only the last callback on a context tears it down; e.g. with two callbacks on
                // one activity, the first removal keeps the subscription and the second drops the
                // consumer and invokes the remove method.
                if (listeners.isEmpty()) {
                    contextMap.remove(context);
                    ListenerSubscription subscription = (ListenerSubscription) this.registrations.remove(consumer);
                    // Non-activity consumers were never subscribed, so they have no entry to undo.
                    if (subscription != null) {
                        subscription.removeMethod.invoke(subscription.target, subscription.listener);
                    }
                }
            } finally {
                lock.unlock();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void addListener(Context context, ListenerExecutor executor, ValueCallback callback) {
        try {
            lock.lock();
            try {
                MulticastLayoutConsumer consumer = (MulticastLayoutConsumer) contextMap.get(context);
                registered:
                {
                    UnitValue added = null;
                    // An existing consumer for this context just gains the callback, and added
                    // marks that path so the labeled block is left before any new registration.
                    if (consumer != null) {
                        consumer.addListener(callback);
                        listenerContexts.put(callback, context);
                        added = UnitValue.INSTANCE;
                    }
                    if (added != null) break registered;
                    // First callback for this context: both maps gain entries before any
                    // subscription is made.
                    MulticastLayoutConsumer newConsumer = new MulticastLayoutConsumer(context);
                    contextMap.put(context, newConsumer);
                    listenerContexts.put(callback, context);
                    newConsumer.addListener(callback);
                    // Only an Activity gets a live subscription, and the function reference routes
                    // each WindowLayoutInfo it reports to the new consumer's accept.
                    if (context instanceof Activity) {
                        ListenerSubscription subscription = this.adapter.createSubscription(this.component, ClassReferences.of(WindowLayoutInfo.class), (Activity) context, new FunctionReferenceConsumer(1, newConsumer, MulticastLayoutConsumer.class, "accept", "accept(Landroidx/window/extensions/layout/WindowLayoutInfo;)V", 0));
                        this.registrations.put(newConsumer, subscription);
                        break registered;
                    }
                    // Any other context gets one layout with an empty feature list at once and no
                    // subscription.
                    newConsumer.accept(new WindowLayoutInfo(EmptyFeatureList.INSTANCE));
                }
            } finally {
                lock.unlock();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as-is; the RuntimeException
        // return type only lets callers write throw rethrow(thrown) to end a method.
        throw (T) thrown;
    }
}
