/*
 * Lets MulticastLayoutConsumer.accept be passed wherever a one-argument Kotlin function is
 * expected, for example to ExtensionAdapter.createSubscription.
 */
package unnamed;

import androidx.window.extensions.layout.WindowLayoutInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A bound reference to MulticastLayoutConsumer.accept: the receiver is the consumer.
 */
public final class FunctionReferenceConsumer extends FunctionReferenceImpl implements Function1 {
    public FunctionReferenceConsumer(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    /**
     * Casts its argument to WindowLayoutInfo and returns Unit, because a Function1 must return a
     * value.
     */
    @Override
    public final Object invoke(Object info) {
        ((MulticastLayoutConsumer) this.receiver).accept((WindowLayoutInfo) info);
        return Unit.INSTANCE;
    }
}
