/*
 * Delivers the outcome of a call in one of two ways, chosen by kind. For kind 0, success and error
 * encode the value with the codec held in the MethodCall's arguments and pass the bytes to a
 * MethodReply, while notImplemented replies with null. Any other kind only logs errors under the
 * RestorationChannel tag, ignores notImplemented, and on success copies the target bytes into a
 * BinaryHolder.
 */
package unnamed;

import android.util.Log;

public final class ResultWrapper {
    public final int kind;
    public final Object wrapper;
    public final Object target;

    public ResultWrapper(int kind, Object wrapper, Object target) {
        this.kind = kind;
        this.wrapper = wrapper;
        this.target = target;
    }

    public final void error(String errorCode, String errorMessage, Object errorDetails) {
        switch (this.kind) {
            case 0:
                ((MethodReply) this.target).reply(((CodecHolder) ((MethodCall) this.wrapper).arguments).codec.encodeError(errorCode, errorMessage, errorDetails));
                return;
            default:
                Log.e("RestorationChannel", "Error " + errorCode + " while sending restoration data to framework: " + errorMessage);
                return;
        }
    }

    public final void notImplemented() {
        switch (this.kind) {
            case 0:
                ((MethodReply) this.target).reply(null);
                return;
            default:
                return;
        }
    }

    public final void success(Object result) {
        switch (kind) {
            case 0:
                ((MethodReply) target).reply(((CodecHolder) ((MethodCall) wrapper).arguments).codec.encodeSuccess(result));
                return;
            default:
                // Stores the captured bytes; the result value itself is not used here.
                ((BinaryHolder) wrapper).bytes = (byte[]) target;
                return;
        }
    }
}
