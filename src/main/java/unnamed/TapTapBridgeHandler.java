/*
 * Answers method calls from a channel and one kind of JSON reply, switching on kind. Kind 2 reads
 * and writes a session token kept in the activity's SharedPreferences, encrypted with AES-GCM
 * under the activity's key. Every other kind drives the TapTap SDK through a shared TapTapState:
 * initialize must have succeeded before login, startup and currentAccount, and credentials also
 * needs the verified flag for the openId that startup recorded. Calls whose reply is not sent at
 * once park their ResultWrapper in pendingInit, pendingLogin or pendingStartup, and a parked entry
 * blocks a second call of the same kind.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import net.tumu6735.tumu_tycoon.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class TapTapBridgeHandler implements MethodCallHandler, MessageHandler {
    /**
     * A value of 2 means token storage with a MainActivity as target; any other value means SDK
     * calls with a TapTapState as target.
     */
    public final int kind;
    public final Object target;

    public TapTapBridgeHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMessage(Object message) {
        // onMessage ignores kind: the target must be another TapTapBridgeHandler, and that
        // handler's own target must be the BooleanCallback to notify.
        TapTapBridgeHandler inner = (TapTapBridgeHandler) this.target;
        boolean handled = false;
        // A null message, or a JSON error such as a missing or non-boolean handled field, still
        // reports false, so the callback runs in both cases.
        if (message != null) {
            try {
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((BooleanCallback) inner.target).onResult(handled);
    }

    @Override
    public void onMethodCall(MethodCall call, ResultWrapper result) {
        switch (kind) {
            case 2:
                MainActivity activity = (MainActivity) target;
                // Calling getClass() on a null call throws NullPointerException here, outside the
                // try, so that failure never becomes a SESSION error.
                call.getClass();
                try {
                    String method = call.method;
                    if (!method.equals("read")) {
                        if (method.equals("write")) {
                            Object arguments = call.arguments;
                            // Any non-String argument, null included, counts as no token and
                            // deletes the stored one.
                            String token = arguments instanceof String ? (String) arguments : null;
                            SharedPreferences.Editor edit = activity.preferences.getValue().edit();
                            if (token == null) {
                                edit.remove("token");
                            } else {
                                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                                // No IV is passed, so the cipher supplies a new one, read back below
                                // through getIV().
                                cipher.init(Cipher.ENCRYPT_MODE, activity.getKey());
                                byte[] encrypted = cipher.doFinal(token.getBytes(Charsets.UTF8));
                                // Stored as "<iv>:<ciphertext>", both Base64 without line wraps.
                                edit.putString("token", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP));
                            }
                            // commit() writes synchronously and returns false on failure, which
                            // becomes a STORAGE error and is not lost silently.
                            if (edit.commit()) {
                                result.success(null);
                                return;
                            } else {
                                result.error("STORAGE", "无法保存登录状态，请重试。", null);
                                return;
                            }
                        }
                        // Reached only for method names other than read and write.
                        result.notImplemented();
                        return;
                    } else {
                        // A missing entry is not an error: the caller gets null.
                        String stored = activity.preferences.getValue().getString("token", null);
                        if (stored == null) {
                            result.success(null);
                            return;
                        }
                        try {
                            // Base64 output never contains ':', so splitting on it gives the IV as
                            // part 0 and the ciphertext as part 1.
                            List parts = StringUtils.split(stored, new String[]{":"}, 0, 6);
                            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            // The first part is the stored IV and the tag
                            // length is fixed at 128 bits. A wrong key, altered text or a missing
                            // second part makes this block throw.
                            cipher.init(Cipher.DECRYPT_MODE, activity.getKey(), new GCMParameterSpec(128, Base64.decode((String) parts.get(0), Base64.NO_WRAP)));
                            result.success(new String(cipher.doFinal(Base64.decode((String) parts.get(1), Base64.NO_WRAP)), Charsets.UTF8));
                            return;
                        } catch (Exception e) {
                            // Unreadable stored session: drop everything and report no token.
                            activity.preferences.getValue().edit().clear().commit();
                            result.success(null);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Failures outside the decryption block land here, for example getting the
                    // cipher or key, or encrypting a token in write.
                    result.error("SESSION", "无法读取设备登录状态，请重新登录。", null);
                    return;
                }
            default:
                // The shared state is unpacked once because the catch block below also needs
                // handler, loginCallbackTask and initCallback to undo an initialize.
                TapTapState tapTapState = (TapTapState) target;
                InitCallback initCallback = tapTapState.initCallback;
                LoginCallbackTask loginCallbackTask = tapTapState.loginTask;
                MainActivity mainActivity = tapTapState.activity;
                Handler handler = tapTapState.handler;
                String clientToken = tapTapState.clientToken;
                String clientId = tapTapState.clientId;
                PreferencesProvider preferencesProvider = tapTapState.preferences;
                call.getClass();
                try {
                    String method = call.method;
                    switch (method) {
                        case "initialize":
                            // Both consent arguments must equal Boolean.TRUE, so a missing or
                            // false argument fails. Every exception thrown in this switch ends in
                            // the catch, which sends one generic TAPTAP_UNAVAILABLE error, so none
                            // of these messages reaches the caller.
                            if (!Equality.equal(call.argument("consent"), Boolean.TRUE)) {
                                throw new IllegalStateException("请先阅读并同意隐私说明。");
                            }
                            if (!Equality.equal(call.argument("crossBorderConsent"), Boolean.TRUE)) {
                                throw new IllegalStateException("请先确认联网数据传输选择。");
                            }
                            if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(clientToken)) {
                                throw new IllegalStateException("此安装包尚未配置 TapTap 游戏参数。");
                            }
                            // A repeated initialize after success replies at once without touching
                            // the SDK.
                            if (tapTapState.initialized) {
                                result.success(null);
                                return;
                            }
                            // While one initialize is waiting, another is refused. Its
                            // ResultWrapper differs from pendingInit, so the catch leaves the
                            // first call's claim, timer and init callback in place.
                            if (tapTapState.pendingInit != null) {
                                throw new IllegalStateException("TapTap 正在初始化，请稍候。");
                            }
                            // Consent is stored before the SDK starts, so status reports it even
                            // if init then fails.
                            if (!preferencesProvider.getValue().edit().putBoolean("accepted_v1", true).putBoolean("cross_border_v1", true).commit()) {
                                throw new IllegalStateException("无法保存隐私选择。");
                            }
                            // The claim is made before scheduling and init so that, if
                            // TapTapSdk.init throws, the catch recognises this call and undoes the
                            // timer and the init callback. No reply is sent here.
                            tapTapState.pendingInit = result;
                            // loginCallbackTask runs 45000 ms later unless the catch below removes
                            // it.
                            handler.postDelayed(loginCallbackTask, 45000L);
                            TapTapSdkOptions tapTapSdkOptions = new TapTapSdkOptions(clientId, clientToken, 0);
                            tapTapSdkOptions.setScreenOrientation(0);
                            tapTapSdkOptions.setEnableLog(false);
                            Context applicationContext = mainActivity.getApplicationContext();
                            applicationContext.getClass();
                            TapTapSdk.init(applicationContext, tapTapSdkOptions, new TapTapComplianceOptions(true, false));
                            TapTapSdk.addInitCallback(initCallback);
                            return;
                        case "status":
                            // Works without initialize. configured checks the client id and token;
                            // consent needs both stored flags, so accepted_v1 true with
                            // cross_border_v1 missing gives consent false.
                            result.success(MapBuilder.of(new KeyValuePair("configured", !StringUtils.isEmpty(clientId) && !StringUtils.isEmpty(clientToken)), new KeyValuePair("consent", preferencesProvider.getValue().getBoolean("accepted_v1", false) && preferencesProvider.getValue().getBoolean("cross_border_v1", false))));
                            return;
                        case "startup":
                            if (!tapTapState.initialized) {
                                throw new IllegalStateException("Check failed.");
                            }
                            if (tapTapState.pendingStartup != null) {
                                throw new IllegalStateException("正在进行实名认证，请稍候。");
                            }
                            TapTapAccount currentTapAccount = TapTapLogin.getCurrentTapAccount();
                            if (currentTapAccount == null) {
                                throw new IllegalStateException("请先登录 TapTap。");
                            }
                            // verified is cleared before startup, so credentials is refused until
                            // it is set again. The openId recorded here is what credentials later
                            // compares against.
                            tapTapState.verified = false;
                            tapTapState.openId = currentTapAccount.getOpenId();
                            // The reply waits in pendingStartup, and logout can fail it with
                            // CANCELLED.
                            tapTapState.pendingStartup = result;
                            TapTapCompliance.startup(mainActivity, currentTapAccount.getOpenId());
                            return;
                        case "credentials":
                            if (!tapTapState.initialized || !tapTapState.verified) {
                                throw new IllegalStateException("请先完成实名认证与防沉迷检查。");
                            }
                            TapTapAccount credentialAccount = TapTapLogin.getCurrentTapAccount();
                            if (credentialAccount == null) {
                                throw new IllegalStateException("TapTap 登录已失效，请重新授权。");
                            }
                            // An account that signed in after verification is refused, even though
                            // verified is still true.
                            if (!Equality.equal(credentialAccount.getOpenId(), tapTapState.openId)) {
                                throw new IllegalStateException("TapTap 账号已改变，请重新认证。");
                            }
                            AccessToken accessToken = credentialAccount.getAccessToken();
                            // Only these four fields of the access token are returned, keyed by
                            // the names shown.
                            result.success(MapBuilder.of(new KeyValuePair("kid", accessToken.getKid()), new KeyValuePair("token_type", accessToken.getTokenType()), new KeyValuePair("mac_key", accessToken.getMacKey()), new KeyValuePair("mac_algorithm", accessToken.getMacAlgorithm())));
                            return;
                        case "currentAccount":
                            if (!tapTapState.initialized) {
                                throw new IllegalStateException("Check failed.");
                            }
                            TapTapAccount signedInAccount = TapTapLogin.getCurrentTapAccount();
                            // Returns null, not an error, when no account is signed in.
                            result.success(signedInAccount == null ? null : Collections.singletonMap("openId", signedInAccount.getOpenId()));
                            return;
                        case "withdrawConsent":
                            // A failed commit throws, so the generic error is sent and the state
                            // below is left unchanged.
                            if (!preferencesProvider.getValue().edit().remove("accepted_v1").remove("cross_border_v1").commit()) {
                                throw new IllegalStateException("Check failed.");
                            }
                            tapTapState.verified = false;
                            tapTapState.openId = null;
                            if (tapTapState.initialized) {
                                TapTapCompliance.exit();
                                TapTapLogin.logout();
                            }
                            result.success(null);
                            // success is sent first; a LoginCallbackTask built with 1 then runs
                            // 300 ms later. initialized and pendingStartup are not reset here.
                            handler.postDelayed(new LoginCallbackTask(tapTapState, 1), 300L);
                            return;
                        case "logout":
                            tapTapState.verified = false;
                            tapTapState.openId = null;
                            // A pending startup is failed before it is dropped, so its caller
                            // still gets an answer.
                            ResultWrapper pending = tapTapState.pendingStartup;
                            if (pending != null) {
                                pending.error("CANCELLED", "已退出认证。", null);
                            }
                            tapTapState.pendingStartup = null;
                            if (tapTapState.initialized) {
                                TapTapCompliance.exit();
                                TapTapLogin.logout();
                            }
                            // logout succeeds whether or not the SDK was initialized, and it
                            // leaves the stored consent flags alone.
                            result.success(null);
                            return;
                        case "login":
                            if (!tapTapState.initialized) {
                                throw new IllegalStateException("Check failed.");
                            }
                            if (tapTapState.pendingLogin != null) {
                                throw new IllegalStateException("TapTap 正在登录，请稍候。");
                            }
                            // The reply is held in pendingLogin, and LoginCallback receives the
                            // same state.
                            tapTapState.pendingLogin = result;
                            TapTapLogin.loginWithScopes(mainActivity, new String[]{"basic_info"}, new LoginCallback(tapTapState));
                            return;
                        default:
                            result.notImplemented();
                            return;
                    }
                } catch (Exception e) {
                    // Release whatever pending operation this call had claimed.
                    if (tapTapState.pendingInit == result) {
                        tapTapState.pendingInit = null;
                        // Undoes the 45000 ms timer and the init callback that this initialize
                        // added.
                        handler.removeCallbacks(loginCallbackTask);
                        TapTapSdk.removeInitCallback(initCallback);
                    }
                    if (tapTapState.pendingLogin == result) {
                        tapTapState.pendingLogin = null;
                    }
                    if (tapTapState.pendingStartup == result) {
                        tapTapState.pendingStartup = null;
                    }
                    // Every failure gets this same code and message, whatever the original
                    // exception said.
                    result.error("TAPTAP_UNAVAILABLE", "TapTap 暂时不可用，请确认网络、应用配置及隐私授权后重试。", null);
                    return;
                }
        }
    }
}
