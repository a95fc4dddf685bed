/*
 * Holds what ExtensionAdapter.createSubscription registered: the component as target, the proxy
 * listener, and the reflective remove method to invoke with the two.
 */
package unnamed;

import java.lang.reflect.Method;

public final class ListenerSubscription {
    public final Method removeMethod;
    public final Object target;
    public final Object listener;

    public ListenerSubscription(Method removeMethod, Object target, Object listener) {
        this.removeMethod = removeMethod;
        this.target = target;
        this.listener = listener;
    }
}
