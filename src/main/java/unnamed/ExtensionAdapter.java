/*
 * createSubscription wraps the function in a java.util.function.Consumer proxy and adds that proxy
 * through the component's public addWindowLayoutInfoListener(Activity, Consumer). It then returns
 * the matching removeWindowLayoutInfoListener method, the component and the proxy as a
 * ListenerSubscription. Unregistering needs that same proxy instance, because its equals and
 * hashCode go by identity.
 */
package unnamed;

import android.app.Activity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KClass;

/**
 * Registers with the window extension by reflection, through a Consumer proxy that hands each
 * value, cast to the given class, to the function.
 */
public final class ExtensionAdapter {
    public final ListenerSubscription createSubscription(Object component, KClass type, Activity activity, Function1 consumer) throws ReflectiveOperationException {
        Class valueClass = JvmClassMappingKt.getJavaClass(type);
        Object listener = Proxy.newProxyInstance(ExtensionAdapter.class.getClassLoader(), new Class[]{Consumer.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "accept":
                    // A value that is not of the given class makes cast throw ClassCastException
                    // inside the listener call.
                    consumer.invoke(valueClass.cast(args[0]));
                    return null;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "Consumer of " + valueClass.getName();
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
        Class componentClass = component.getClass();
        // If either method is missing, getMethod throws NoSuchMethodException, a
        // ReflectiveOperationException that the caller must handle.
        componentClass.getMethod("addWindowLayoutInfoListener", Activity.class, Consumer.class).invoke(component, activity, listener);
        Method removeMethod = componentClass.getMethod("removeWindowLayoutInfoListener", Consumer.class);
        return new ListenerSubscription(removeMethod, component, listener);
    }
}
