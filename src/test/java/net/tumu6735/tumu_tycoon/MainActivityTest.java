/*
 * Robolectric tests for MainActivity's two method channels: TAPTAP_CHANNEL bridges the SDK, and
 * SESSION_CHANNEL stores a session token. Calls are sent the way Dart sends them, and each reply
 * comes back as a UTF-8 JSON array. A one-element array is a success value, and a three-element
 * array is an error code, message and details. launch() writes the client settings into the app's
 * meta-data before the activity starts. The tests cover initialize consent and timeout, login, the
 * real-name startup dialog and the credentials it unlocks, logout, consent withdrawal and
 * session-token encryption.
 */
package net.tumu6735.tumu_tycoon;

import static net.tumu6735.tumu_tycoon.MainActivity.SESSION_CHANNEL;
import static net.tumu6735.tumu_tycoon.MainActivity.TAPTAP_CHANNEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.EditText;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapLogin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.StandInServer;
import unnamed.KeyStoreProvider;
import unnamed.MethodCall;
import unnamed.TapTapBridgeHandler;
import unnamed.TapTapState;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The error code for calls refused in the current state, such as missing consent, no
     * configuration, a call already pending, or no verified startup.
     */
    static final String REFUSED = "TAPTAP_UNAVAILABLE";
    StandInServer server;
    MainActivity activity;

    @Before
    public void setUp() {
        server = StandInServer.start();
        System.setProperty("taptap.server", server.url());
        // Registers the test keystore provider before any activity encrypts the session token.
        Security.addProvider(new KeyStoreProvider());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches the app with the given client id (empty: not configured) in its settings. */
    void launch(String clientId) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle settings = new Bundle();
        settings.putString("taptap.client_id", clientId);
        // An empty client id also empties the token, which is how an unconfigured app is set up.
        settings.putString("taptap.client_token", clientId.isEmpty() ? "" : "token-0001");
        // Installs the bundle as the application's meta-data, where the launched activity reads
        // its settings.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = settings;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void initialized() throws Exception {
        launch("client-0001");
        // initialize answers null on success.
        assertEquals(JSONObject.NULL, ok(call(TAPTAP_CHANNEL, "initialize", consent(true, true))));
    }

    static Map<String, Object> consent(Object consent, Object crossBorder) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("consent", consent);
        arguments.put("crossBorderConsent", crossBorder);
        return arguments;
    }

    /** Sends a call as Dart does; the encoded replies land in the list. */
    List<Object> send(String channel, String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        // Each encoded reply is appended as a ByteBuffer.
        activity.channels.send(channel, new MethodCall(method, arguments), replies::add);
        return replies;
    }

    /** Idles the main looper until a reply came (at most 5 s) and decodes it. */
    static JSONArray await(List<Object> replies) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; replies.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one reply is required; a second reply would mean the call was answered twice.
        assertEquals(1, replies.size());
        return new JSONArray(StandardCharsets.UTF_8.decode((ByteBuffer) replies.get(0)).toString());
    }

    JSONArray call(String channel, String method, Object arguments) throws Exception {
        return await(send(channel, method, arguments));
    }

    JSONArray call(String method) throws Exception {
        return call(TAPTAP_CHANNEL, method, null);
    }

    static Object ok(JSONArray reply) {
        // A success reply has one element; the whole reply is the failure message.
        assertEquals(reply.toString(), 1, reply.length());
        return reply.opt(0);
    }

    static String code(JSONArray reply) {
        // Maps an error reply to its code and any other reply to "ok", so assertions can compare
        // codes directly.
        return reply.length() == 3 ? reply.optString(0) : "ok";
    }

    String login(String player) throws Exception {
        server.player(player);
        // The login success value is a map whose openId identifies the account.
        return ((JSONObject) ok(call("login"))).getString("openId");
    }

    static ViewGroup dialog(Dialog previous) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Skipping the previous dialog makes the second startup wait for a newly shown one.
            // The returned view is the first child of the content view, the form whose children
            // the test indexes.
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            }
        }
        throw new AssertionError("no real-name dialog");
    }

    @Test
    public void initializeNeedsBothConsentsAndAnswersOnce() throws Exception {
        launch("client-0001");
        // Missing arguments and the string "true" are both refused, so the consents must be the
        // Boolean true.
        assertEquals(REFUSED, code(call(TAPTAP_CHANNEL, "initialize", null)));
        assertEquals(REFUSED, code(call(TAPTAP_CHANNEL, "initialize", consent(true, "true"))));
        List<Object> first = send(TAPTAP_CHANNEL, "initialize", consent(true, true));
        assertEquals(JSONObject.NULL, ok(await(first)));
        // Idling for 46 s, past the 45 s timeout, shows that a call already answered is not
        // answered again, and a repeat call answers once at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals(1, first.size());
        assertEquals(1, send(TAPTAP_CHANNEL, "initialize", consent(true, true)).size());
    }

    @Test
    public void statusTellsConfigurationAndConsent() throws Exception {
        launch("");
        assertEquals("{\"configured\":false,\"consent\":false}", ok(call("status")).toString());
        assertEquals(REFUSED, code(call(TAPTAP_CHANNEL, "initialize", consent(true, true))));
        initialized();
        assertEquals("{\"configured\":true,\"consent\":true}", ok(call("status")).toString());
    }

    @Test
    public void initializeTimesOutAndRefusesASecondCallMeanwhile() throws Exception {
        launch("client-0001");
        List<Object> first = send(TAPTAP_CHANNEL, "initialize", consent(true, true));
        assertEquals(REFUSED, code(await(send(TAPTAP_CHANNEL, "initialize", consent(true, true)))));
        // Reaches the bridge state through the channel handler; removing its init callback keeps
        // the SDK from answering, so only the timeout can end the call.
        TapTapState state = (TapTapState) ((TapTapBridgeHandler) activity.channels.handlers.get(TAPTAP_CHANNEL)).target;
        TapTapSdk.removeInitCallback(state.initCallback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals("INIT_TIMEOUT", code(await(first)));
    }

    @Test
    public void loginAnswersTheAccountThatCurrentAccountThenNames() throws Exception {
        initialized();
        assertEquals(JSONObject.NULL, ok(call("currentAccount")));
        String openId = login("Ann");
        assertEquals(openId, ((JSONObject) ok(call("currentAccount"))).getString("openId"));
    }

    @Test
    public void loginCancelledOrRefusedAnswersOnce() throws Exception {
        initialized();
        server.player("cancel");
        List<Object> first = send(TAPTAP_CHANNEL, "login", null);
        // A second login while the first is pending is refused; the first then ends as cancelled.
        assertEquals(REFUSED, code(await(send(TAPTAP_CHANNEL, "login", null))));
        assertEquals("CANCELLED", code(await(first)));
        assertEquals("LOGIN_FAILED", code(call("login")));
        assertEquals(JSONObject.NULL, ok(call("currentAccount")));
    }

    @Test
    public void verifiedStartupGivesCredentialsForThatAccountOnly() throws Exception {
        initialized();
        // startup needs a signed-in account, and credentials need a verified startup.
        assertEquals(REFUSED, code(call("startup")));
        String openId = login("Bob");
        assertEquals(REFUSED, code(call("credentials")));
        List<Object> startup = send(TAPTAP_CHANNEL, "startup", null);
        ViewGroup form = dialog(null);
        // Child 5 declines the form, so startup fails with COMPLIANCE, the fixed message and code
        // 9002.
        form.getChildAt(5).performClick();
        assertEquals("[\"COMPLIANCE\",\"未通过实名认证与防沉迷检查。\",9002]", await(startup).toString());
        startup = send(TAPTAP_CHANNEL, "startup", null);
        form = dialog(ShadowDialog.getLatestDialog());
        ((EditText) form.getChildAt(1)).setText("张三");
        ((EditText) form.getChildAt(2)).setText("11010119900307001X");
        // Child 4 submits the name and id number entered in children 1 and 2.
        form.getChildAt(4).performClick();
        assertEquals(JSONObject.NULL, ok(await(startup)));
        JSONObject credentials = (JSONObject) ok(call("credentials"));
        // The credentials carry the current account's mac key and MAC token type with hmac-sha-1.
        assertEquals(TapTapLogin.getCurrentTapAccount().getAccessToken().getMacKey(), credentials.getString("mac_key"));
        assertEquals("mac hmac-sha-1", credentials.getString("token_type") + " " + credentials.getString("mac_algorithm"));
        login("Cy");
        // Credentials belong to one account: switching accounts, or logging out and signing back
        // in, even as the same player, needs a new startup.
        assertEquals(REFUSED, code(call("credentials")));
        ok(call("logout"));
        assertEquals(openId, login("Bob"));
        assertEquals(REFUSED, code(call("credentials")));
    }

    @Test
    public void logoutCancelsAPendingStartupAndSignsOut() throws Exception {
        initialized();
        login("Dee");
        List<Object> startup = send(TAPTAP_CHANNEL, "startup", null);
        // A second startup is refused while the first is pending, and logout answers the pending
        // one with CANCELLED.
        assertEquals(REFUSED, code(await(send(TAPTAP_CHANNEL, "startup", null))));
        assertEquals(JSONObject.NULL, ok(call("logout")));
        assertEquals("CANCELLED", code(await(startup)));
        assertEquals(JSONObject.NULL, ok(call("currentAccount")));
    }

    @Test
    public void withdrawConsentSignsOutThenEndsTheApp() throws Exception {
        initialized();
        login("Eve");
        assertEquals(JSONObject.NULL, ok(call("withdrawConsent")));
        assertEquals("{\"configured\":true,\"consent\":false}", ok(call("status")).toString());
        assertNull(TapTapLogin.getCurrentTapAccount());
        // The sign-out and consent reset happen at once, but finishing the activity and killing
        // the process wait until the looper runs for 300 ms.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sessionTokenIsKeptEncryptedAndUnreadableDataIsDropped() throws Exception {
        launch("");
        assertEquals(JSONObject.NULL, ok(call(SESSION_CHANNEL, "read", null)));
        assertEquals(JSONObject.NULL, ok(call(SESSION_CHANNEL, "write", "tök-1")));
        // preferences is a lazy holder, and getValue yields the SharedPreferences used by the
        // session channel.
        SharedPreferences session = activity.preferences.getValue();
        String stored = session.getString("token", "");
        // Only ciphertext is stored; the plain token does not appear in it.
        assertFalse(stored.contains("tök"));
        assertEquals("tök-1", ok(call(SESSION_CHANNEL, "read", null)));
        // Overwrites the part before the first colon and keeps the rest, after which the stored
        // value no longer reads back.
        session.edit().putString("token", "AAAAAAAAAAAAAAAA" + stored.substring(stored.indexOf(':'))).commit();
        assertEquals(JSONObject.NULL, ok(call(SESSION_CHANNEL, "read", null)));
        // An entry that cannot be read is deleted, not just ignored.
        assertFalse(session.contains("token"));
        ok(call(SESSION_CHANNEL, "write", "tök-2"));
        // Writing null removes the stored token.
        ok(call(SESSION_CHANNEL, "write", null));
        assertFalse(session.contains("token"));
    }
}
