/*
 * onSuccess takes pendingLogin and nulls it, so only the first success answers, with a one-entry
 * map holding the openId. onCancel and onFail instead post a LoginCallbackTask to state.handler
 * with 2 or 3 and leave pendingLogin for that task to take. The failure's exception is not passed
 * on to the task.
 */
package unnamed;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;

import java.util.Collections;

/**
 * Answers the pending login once: the account's openId, or CANCELLED / LOGIN_FAILED through a
 * posted LoginCallbackTask.
 */
public final class LoginCallback implements TapTapCallback<TapTapAccount> {
    public final TapTapState state;

    public LoginCallback(TapTapState state) {
        this.state = state;
    }

    @Override
    public void onSuccess(TapTapAccount account) {
        ResultWrapper result = state.pendingLogin;
        state.pendingLogin = null;
        if (result != null) {
            result.success(Collections.singletonMap("openId", account.getOpenId()));
        }
    }

    @Override
    public void onCancel() {
        state.handler.post(new LoginCallbackTask(state, 2));
    }

    @Override
    public void onFail(TapTapException exception) {
        state.handler.post(new LoginCallbackTask(state, 3));
    }
}
