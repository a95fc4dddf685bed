/*
 * Robolectric tests that send JSON requests to the login router against a local server, where the
 * test picks which player that server signs in. They cover sign-in, the account kept on the
 * device, signing in again, logout, and the cancel, no-player and unreachable-server replies. Each
 * test gets a fresh activity and server, and start() initializes the SDK before any login.
 * Asynchronous answers collect in results, and await() drives the main looper until they arrive.
 */
package com.taptap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.taptap.sdk.core.internal.ue.TapCoreUERouter;
import com.taptap.sdk.login.internal.ue.TapLoginUERouter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginRouterTest {
    StandInServer server;
    Activity activity;
    /**
     * Every asynchronous answer is appended here in arrival order, so a test can count the replies
     * across all its logins.
     */
    final List<String> results = new ArrayList<>();

    /** Starts the stand-in server and initializes the SDK as the engine does. */
    static StandInServer start(Activity activity) {
        StandInServer server = StandInServer.start();
        // Set before init so the SDK's requests go to this server.
        System.setProperty("taptap.server", server.url());
        // The params value is itself a JSON string, so the inner config is quoted and escaped
        // rather than nested as an object.
        TapCoreUERouter.route(activity, "{\"method\":\"init\",\"params\":"
                + JSONObject.quote("{\"clientId\":\"client-0001\",\"clientToken\":\"token-00001\"}") + "}", null);
        // Runs the init work posted to the main looper, so the SDK is ready when start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return server;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 5000 ms, sleeping 5 ms per turn and idling the main looper each time,
        // because Robolectric only runs posted callbacks when the looper is idled.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition still fails at the deadline, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = start(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject login(String player) throws Exception {
        // The chosen player decides the server's answer: a name signs that player in, while
        // "cancel" and null give the cancel and no-player replies.
        server.player(player);
        // This call's answer is the first entry added after this size, even when earlier logins
        // already answered.
        int before = results.size();
        // The call only confirms that work has started; the account arrives later through
        // results::add.
        assertEquals("{\"success\":true,\"async\":true}", TapLoginUERouter.route(activity,
                "{\"method\":\"loginWithScopes\",\"params\":\"{\\\"scopes\\\":[\\\"basic_info\\\",\\\"email\\\"]}\"}", results::add));
        await(() -> results.size() > before);
        return new JSONObject(results.get(before));
    }

    private JSONObject route(String method) throws Exception {
        // These methods answer synchronously, so no activity or callback is passed.
        return new JSONObject(TapLoginUERouter.route(null, "{\"method\":\"" + method + "\"}", null));
    }

    @Test
    public void signsInKeepsTheAccountOnTheDeviceAndLogsOut() throws Exception {
        JSONObject account = login("Ann").getJSONObject("data");
        assertEquals("Ann", account.getString("name"));
        assertEquals("basic_info,email", account.getJSONObject("accessTokenDetail").getString("scopes"));
        assertEquals(account.toString(), route("getCurrentAccount").getJSONObject("data").toString());
        // The signed-in account is kept in the "taptap_login" preferences under "account".
        String kept = activity.getSharedPreferences("taptap_login", 0).getString("account", "");
        assertTrue(kept.contains(account.getString("openid")));

        JSONObject again = login("Ann").getJSONObject("data");
        assertEquals(account.getString("openid"), again.getString("openid"));
        // A second login as the same player keeps the openid but carries a new mac key.
        assertTrue(!account.getJSONObject("accessTokenDetail").getString("macKey")
                .equals(route("getCurrentAccount").getJSONObject("data").getJSONObject("accessTokenDetail").getString("macKey")));

        assertTrue(route("logout").getBoolean("success"));
        assertEquals("No account found", route("getCurrentAccount").getString("message"));
    }

    @Test
    public void cancelRefusalAndUnreachableServerEachAnswerOnceAndKeepTheAccount() throws Exception {
        String openId = login("Bo").getJSONObject("data").getString("openid");
        assertTrue(login("cancel").getBoolean("cancelled"));
        assertTrue(login(null).getString("message").contains("no player signed in"));
        // With the server stopped, the next login can only fail with a network error.
        server.stop();
        assertTrue(login("Bo").getString("message").contains("network error"));
        // The pause and idle let any duplicate reply arrive, so the count of 4 shows that each of
        // the four logins answered exactly once.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, results.size());
        // None of the failed logins replaced the account from the first one.
        assertEquals(openId, route("getCurrentAccount").getJSONObject("data").getString("openid"));
    }
}
