/*
 * MainActivity builds one TapTapState in onCreate and hands it to the TapTap channel's
 * TapTapBridgeHandler and to ComplianceCallback. Each of the three pending fields holds a request
 * that waits for its answer. InitCallback, ComplianceCallback and LoginCallback's success path
 * read such a field and null it, so a repeated callback answers nothing. handler is bound to the
 * main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import net.tumu6735.tumu_tycoon.MainActivity;

/**
 * What the TapTap channel keeps between calls. Touched only on the main thread.
 */
public final class TapTapState {
    public final InitCallback initCallback = new InitCallback(this);
    public final LoginCallbackTask loginTask = new LoginCallbackTask(this, 0);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MainActivity activity;
    public final String clientId;
    public final String clientToken;
    public final PreferencesProvider preferences;
    public boolean initialized;
    public ResultWrapper pendingInit;
    public ResultWrapper pendingLogin;
    public ResultWrapper pendingStartup;
    public boolean verified;
    public String openId;

    public TapTapState(MainActivity activity, String clientId, String clientToken, PreferencesProvider preferences) {
        this.activity = activity;
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.preferences = preferences;
    }
}
