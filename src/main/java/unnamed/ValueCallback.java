/*
 * Consumes window layout values routed by tag: tag 0 hands each value to a listener host as its
 * display features, and any other tag offers it into a producer scope's channel.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.channels.ClosedSendChannelException;
import kotlinx.coroutines.channels.ProducerScope;

public final class ValueCallback implements ValueConsumer {
    public final int tag;
    public final Object target;

    public ValueCallback(int tag, Object target) {
        this.tag = tag;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        // The target's type must match the tag; a mismatch fails with ClassCastException, as does
        // a value that is not a WindowLayoutInfoValue.
        switch (tag) {
            case 0:
                ((WindowInfoListenerHost) target).setWindowInfoListenerDisplayFeatures((WindowLayoutInfoValue) value);
                return;
            default:
                // offer can throw once the scope's channel is closed or the scope is cancelled.
                try {
                    ((ProducerScope) target).offer((WindowLayoutInfoValue) value);
                } catch (ClosedSendChannelException | CancellationException closed) {
                    // A closed flow drops the value.
                }
        }
    }
}
