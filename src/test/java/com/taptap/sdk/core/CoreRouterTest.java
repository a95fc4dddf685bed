/*
 * Robolectric tests for the core router. Each test sends JSON method requests through route() and
 * checks the synchronous reply string, or, for asynchronous work, the events, logs and profiles
 * that the shared local server records. The server starts once for the class, and the native
 * engine library is loaded from the path in the engine.library property. Before every test, a
 * fresh activity is created and init runs successfully with CONFIG. event() and logged() wait
 * until the server holds an event with the given name.
 */
package com.taptap.sdk.core;

import static com.taptap.sdk.LoginRouterTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.taptap.sdk.core.internal.ue.TapCoreUEBridge;
import com.taptap.sdk.core.internal.ue.TapCoreUEConfig;
import com.taptap.sdk.core.internal.ue.TapCoreUERouter;
import com.taptap.sdk.gid.data.response.Gid;
import com.taptap.sdk.kit.internal.http.TapHttp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlinx.serialization.json.Json;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CoreRouterTest {
    /**
     * The gameVersion 1.2.3 reappears in the user agent as TapSDK-UE/1.2.3.
     */
    static final String CONFIG = "{\"clientId\":\"client-0001\",\"clientToken\":\"token-00001\",\"gameVersion\":\"1.2.3\"}";
    static StandInServer server;
    /**
     * Callbacks may add entries while the test reads the list, so the synchronized wrapper
     * serializes those calls.
     */
    final List<String> results = Collections.synchronizedList(new ArrayList<>());
    Activity activity;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        System.setProperty("taptap.server", server.url());
        // Loads the engine's native library by absolute path, once for the whole class.
        System.load(System.getProperty("engine.library"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void init() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // init must answer success synchronously; idling then runs the work it posted.
        assertEquals("{\"success\":true}", route("init", CONFIG));
        shadowOf(Looper.getMainLooper()).idle();
    }

    String route(String method, String params) throws Exception {
        JSONObject request = new JSONObject().put("method", method);
        // params is sent as a string value, not a nested object; a null params leaves the key out.
        return TapCoreUERouter.route(activity, (params == null ? request : request.put("params", params)).toString(), results::add);
    }

    static JSONObject event(String name) throws Exception {
        JSONObject[] found = new JSONObject[1];
        // A lambda cannot assign a local, so the one-element array carries the match out. The
        // filter keeps count() from skipping the stream, so peek sees every match and found[0]
        // holds the last one.
        await(() -> server.events().stream().filter(e -> name.equals(e.optString("name"))).peek(e -> found[0] = e).count() > 0);
        return found[0];
    }

    JSONObject logged(String eventName) throws Exception {
        assertEquals("{\"success\":true}", route("logEvent", "{\"eventName\":\"" + eventName + "\"}"));
        // Only the event's properties are returned; tests that need top-level fields call event()
        // again.
        return event(eventName).getJSONObject("properties");
    }

    @Test
    public void initAnswersThroughTheCallbackAndRefusesBadConfig() throws Exception {
        assertEquals("{\"success\":true,\"async\":true}", route("addInitCallback", null));
        await(() -> !results.isEmpty());
        // The init callback reports success as code 0 with a null message.
        assertTrue(results.get(0), results.get(0).startsWith("{\"code\":0,\"message\":null"));
        assertEquals("{\"success\":true,\"data\":\"true\"}", route("isInitialized", null));
        // Validation order as seen here: a too-short clientId is refused by validation, while a
        // config without clientId but with region fails parsing, a missing params is refused, and
        // an unknown method name is echoed back.
        assertEquals("{\"success\":false,\"message\":\"ClientId is too short\"}", route("init", "{\"clientId\":\"short\",\"clientToken\":\"token-00001\"}"));
        assertEquals("{\"success\":false,\"message\":\"Failed to parse config JSON\"}", route("init", "{\"region\":\"x\"}"));
        assertEquals("{\"success\":false,\"message\":\"Params is required for init method\"}", route("init", null));
        assertEquals("{\"success\":false,\"message\":\"Unknown method: nope\"}", route("nope", null));
    }

    @Test
    public void initCallbackReportsAFailedInit() throws Exception {
        // Init with an empty client id and token fails; a callback added afterwards still receives
        // that failure as code -1.
        TapTapSdk.init(activity, new TapTapSdkOptions("", "", 0));
        TapCoreUEBridge.addInitCallback(results::add);
        await(() -> !results.isEmpty());
        assertTrue(results.get(0), results.get(0).startsWith("{\"code\":-1,\"message\":\"clientId is empty\""));
    }

    @Test
    public void languageAndUserAgentTravelWithRequests() throws Exception {
        // "x" is refused as a language code; "2" is accepted and shows up as "en" in the event's
        // lang.
        assertEquals("{\"success\":false,\"message\":\"Invalid language code: x\"}", route("updateLanguage", "x"));
        route("updateLanguage", "2");
        route("setPlatformAndVersion", "{\"platform\":\"UE\",\"version\":\"5.3\"}");
        route("setSDKArtifact", "{\"artifact\":\"UE-plugin\"}");
        route("logEvent", "{\"eventName\":\"ua_check\"}");
        JSONObject event = event("ua_check");
        assertEquals("en", event.getString("lang"));
        String ua = event.getString("ua");
        // The user agent combines the game version, the platform and version, and the artifact set
        // above.
        assertTrue(ua, ua.contains("TapSDK-UE/1.2.3") && ua.contains("UE/5.3") && ua.contains("SDKArtifact/UE-plugin"));
    }

    @Test
    public void businessLogReachesTheServer() throws Exception {
        // A log without an action is refused before anything is sent.
        assertEquals("{\"success\":false,\"message\":\"Action is empty\"}", route("sendOpenLog", "{\"project\":\"p\"}"));
        // properties is itself a JSON string, which the server receives as an object.
        route("sendOpenLog", "{\"project\":\"shop\",\"version\":\"1\",\"action\":\"open\",\"properties\":\"{\\\"k\\\":1}\"}");
        await(() -> server.logs().stream().anyMatch(l -> l.optString("action").equals("open")));
        // The newest log is taken, since earlier tests may have left logs on the shared server.
        JSONObject log = server.logs().get(server.logs().size() - 1);
        assertEquals("shop", log.getString("project"));
        assertEquals("1", log.getJSONObject("properties").getString("k"));
    }

    @Test
    public void userIdAndDeviceIdTravelWithEvents() throws Exception {
        String deviceId = new JSONObject(route("getDeviceId", null)).getString("data");
        assertEquals("{\"success\":false,\"message\":\"UserId is empty\"}", route("setUserId", "{\"userId\":\"\"}"));
        route("setUserId", "{\"userId\":\"player-1\"}");
        logged("after_login");
        // Events carry the user id from setUserId and the device id returned by getDeviceId.
        assertEquals("player-1", event("after_login").getString("user_id"));
        assertEquals(deviceId, event("after_login").getString("device_id"));
        route("clearUser", null);
        logged("after_clear");
        // After clearUser, events carry no user_id field at all.
        assertFalse(event("after_clear").has("user_id"));
    }

    @Test
    public void purchasesAreCheckedAndLogged() throws Exception {
        // A negative amount and a missing product name are refused with separate messages.
        assertEquals("{\"success\":false,\"message\":\"Amount is negative or missing\"}",
                route("logPurchaseEvent", "{\"orderId\":\"o0\",\"productName\":\"gem\",\"amount\":-5}"));
        assertEquals("{\"success\":false,\"message\":\"ProductName is empty\"}", route("logPurchaseEvent", "{\"orderId\":\"o0\",\"amount\":5}"));
        route("logPurchaseEvent", "{\"orderId\":\"o1\",\"productName\":\"gem\",\"amount\":600,\"currencyType\":\"CNY\"}");
        // Calling the bridge directly, without a currencyType, also reaches the server as a
        // purchase.
        TapCoreUEBridge.logPurchaseEvent("{\"orderId\":\"o2\",\"productName\":\"gem\",\"amount\":300}");
        await(() -> server.events().stream().filter(e -> e.optString("type").equals("purchase")).count() >= 2);
        List<Long> amounts = new ArrayList<>();
        for (JSONObject e : server.events()) {
            if (e.optString("type").equals("purchase")) amounts.add(e.getJSONObject("properties").getLong("amount"));
        }
        assertTrue(amounts.toString(), amounts.contains(600L) && amounts.contains(300L));
        // The count before the call lets the wait detect one new device_login event.
        long logins = server.events().stream().filter(e -> e.optString("type").equals("device_login")).count();
        route("logDeviceLogin", null);
        await(() -> server.events().stream().filter(e -> e.optString("type").equals("device_login")).count() > logins);
    }

    @Test
    public void devicePropertiesInitializeUpdateAndAdd() throws Exception {
        // Worked values: initialize level 1, then initialize level 9 with skin red, leaves level 1
        // and adds skin. add 2 makes level 3, and update sets skin to blue. The user side goes
        // coins 5 plus 5 to 10, and name becomes x.
        route("deviceInitialize", "{\"level\":1}");
        route("deviceInitialize", "{\"level\":9,\"skin\":\"red\"}");
        route("deviceAdd", "{\"level\":2}");
        route("deviceUpdate", "{\"skin\":\"blue\"}");
        route("setUserId", "{\"userId\":\"prop-user\"}");
        route("userInitialize", "{\"coins\":5}");
        route("userAdd", "{\"coins\":5}");
        route("userUpdate", "{\"name\":\"x\"}");
        // user_update is the last property call sent, so waiting for it covers the calls before
        // it.
        await(() -> server.events().stream().anyMatch(e -> e.optString("type").equals("user_update")));
        // Reads the merged profile back from the server through the SDK's HTTP client.
        JSONObject device = new JSONObject(TapHttp.INSTANCE.request("GET", "/event/v1/profile",
                Collections.singletonMap("device_id", TapCoreUEBridge.getDeviceId()), Collections.emptyMap(), null));
        assertEquals(3, device.getInt("level"));
        assertEquals("blue", device.getString("skin"));
        JSONObject user = new JSONObject(TapHttp.INSTANCE.request("GET", "/event/v1/profile",
                Collections.singletonMap("user_id", "prop-user"), Collections.emptyMap(), null));
        assertEquals(10, user.getInt("coins"));
        assertEquals("x", user.getString("name"));
    }

    @Test
    public void commonPropertiesAndOaid() throws Exception {
        // A value that is not JSON is refused.
        assertEquals("{\"success\":false,\"message\":\"Invalid properties JSON\"}", route("addCommonProperties", "nope"));
        route("addCommonProperty", "{\"key\":\"a\",\"value\":\"1\"}");
        route("addCommonProperties", "{\"b\":\"2\",\"c\":\"3\"}");
        // Clearing "a" leaves b and c, and the OAID travels as a top-level event field.
        route("clearCommonProperty", "{\"key\":\"a\"}");
        route("setOAID", "{\"oaid\":\"oaid-1\"}");
        JSONObject first = logged("common1");
        assertTrue(!first.has("a") && first.has("b") && first.has("c"));
        assertEquals("oaid-1", event("common1").getString("oaid"));
        // keys is a JSON array encoded as a string.
        route("clearCommonProperties", "{\"keys\":\"[\\\"b\\\"]\"}");
        JSONObject second = logged("common2");
        assertTrue(!second.has("b") && second.has("c"));
        route("clearAllCommonProperties", null);
        assertFalse(logged("common3").has("c"));
    }

    @Test
    public void eachEventAsksTheEngineForDynamicProperties() throws Exception {
        route("registerDynamicProperties", null);
        // Each logged event makes one more engine call, so the counter rises by exactly one
        // between two events.
        int first = logged("dynamic1").getInt("engine_calls");
        assertEquals(first + 1, logged("dynamic2").getInt("engine_calls"));
    }

    @Test
    public void configAndDataTypes() {
        // An unknown key makes fromJson return null.
        assertNull(TapCoreUEConfig.Companion.fromJson("{\"clientId\":\"client-0001\",\"unknown\":1}"));
        TapCoreUEConfig config = TapCoreUEConfig.Companion.fromJson("{\"clientId\":\"client-0001\",\"clientToken\":\"secret-token\",\"region\":2,"
                + "\"channel\":\"store\",\"customProperties\":{\"channel\":\"beta\",\"tier\":\"gold\"}}");
        // A region outside 0 and 1 parses but fails validate().
        assertEquals("Invalid region value: 2 (must be 0 or 1)", config.validate());
        // The safe string masks clientId after four characters and leaves out the token.
        assertTrue(config.toSafeString().startsWith("TapCoreUEConfig(clientId=clie***") && !config.toSafeString().contains("secret"));
        String options = config.toEventOptions().toString();
        // Entries from customProperties, such as channel beta, appear in the event options.
        assertTrue(options, options.contains("\"channel\":\"beta\"") && options.contains("\"tier\":\"gold\""));
        // The invalid region 2 becomes 0 in the native config.
        assertEquals(0, config.toNativeConfig().getRegion());
        // Gid serializes only its id; the number 5 is not encoded.
        assertEquals("{\"id\":\"g1\"}", Json.Default.encodeToString(Gid.Companion.serializer(), new Gid("g1", 5L)));
    }
}
