/*
 * Both callbacks go through finish first, which removes any queued state.loginTask from the
 * handler and takes pendingInit, leaving null in its place, so a later callback answers no one.
 * Success also sets state.initialized. Failure answers INIT_FAILED with the SDK's message as
 * details and ignores the code and the session.
 */
package unnamed;

import com.taptap.sdk.initializer.api.SessionAwareTapInitCallback;

/**
 * Answers the pending initialize once and cancels its timeout.
 */
public final class InitCallback implements SessionAwareTapInitCallback {
    public final TapTapState state;

    public InitCallback(TapTapState state) {
        this.state = state;
    }

    @Override
    public void onInitSuccess(long session) {
        state.initialized = true;
        ResultWrapper result = finish();
        if (result != null) {
            result.success(null);
        }
    }

    @Override
    public void onInitFail(int code, String message, long session) {
        ResultWrapper result = finish();
        if (result != null) {
            result.error("INIT_FAILED", "TapTap 初始化失败，请稍后重试。", message);
        }
    }

    private ResultWrapper finish() {
        state.handler.removeCallbacks(state.loginTask);
        ResultWrapper result = state.pendingInit;
        state.pendingInit = null;
        return result;
    }
}
