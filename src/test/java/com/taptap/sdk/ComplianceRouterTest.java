/*
 * Drives the compliance router with JSON requests, as an engine would, and checks its replies
 * against the codes that a registered TapTapComplianceCallback receives. Startup opens an
 * authorization dialog whose visible fields and buttons the tests fill and press. After
 * verification the tests check the age range, remaining time, token and payment answers, and they
 * check that exit clears them. The server from LoginRouterTest.start answers the remote calls, and
 * in places it is swapped for an empty server or stopped.
 */
package com.taptap.sdk;

import static com.taptap.sdk.LoginRouterTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.internal.ue.TapComplianceUERouter;
import com.taptap.sdk.compliance.widget.dialog.TapAuthorizationDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ComplianceRouterTest {
    StandInServer server;
    Activity activity;
    /**
     * Each code the callback gets, in the order it arrives, and tests compare whole lists, so an
     * extra or repeated code fails them.
     */
    final List<Integer> codes = new ArrayList<>();
    final TapTapComplianceCallback callback = (code, extra) -> codes.add(code);

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = LoginRouterTest.start(activity);
        route("exit", null);
        route("setShowSwitchAccount", "{}");
        route("setUseAgeRange", "{}");
        TapTapCompliance.registerComplianceCallback(callback);
    }

    @After
    public void tearDown() {
        TapTapCompliance.unregisterComplianceCallback(callback);
        server.stop();
    }

    private JSONObject route(String method, String params) throws Exception {
        List<String> async = new ArrayList<>();
        // putOpt skips a null value, so a call without params sends only the method.
        JSONObject request = new JSONObject().put("method", method).putOpt("params", params);
        JSONObject reply = new JSONObject(TapComplianceUERouter.route(activity, request.toString(), async::add));
        // A reply without async set to true is itself the answer, and otherwise the test waits for
        // async::add and reads only the first string.
        if (!reply.optBoolean("async")) return reply;
        await(() -> !async.isEmpty());
        return new JSONObject(async.get(0));
    }

    /**
     * The birth date is age years and one day back, in yyyyMMdd form, so the holder has just
     * reached that age. For example, idCard(10) is 6 + 8 + 4 = 18 characters.
     */
    private static String idCard(int age) {
        return "110101" + LocalDate.now().minusYears(age).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "0011";
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Searches only the latest dialog and keeps only visible views, so the indices used by confirm
     * and the tests count visible views in tree order.
     */
    private <T extends View> List<T> views(Class<T> type) {
        List<View> all = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), all);
        List<T> out = new ArrayList<>();
        for (View v : all) if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) out.add(type.cast(v));
        return out;
    }

    private String shownText() {
        StringBuilder text = new StringBuilder();
        for (TextView v : views(TextView.class)) text.append(v.getText()).append('\n');
        return text.toString();
    }

    /**
     * The startup reply only has to report success, and the test then waits until the
     * authorization dialog is showing.
     */
    private void startupShowsDialog(String user) throws Exception {
        assertTrue(route("startup", "{\"userId\":\"" + user + "\"}").getBoolean("success"));
        await(() -> ShadowDialog.getLatestDialog() instanceof TapAuthorizationDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private void confirm(String name, String idCard) {
        views(EditText.class).get(0).setText(name);
        views(EditText.class).get(1).setText(idCard);
        views(Button.class).get(0).performClick();
    }

    private String token() throws Exception {
        return route("getCurrentAccessToken", null).getJSONObject("data").getString("token");
    }

    private SharedPreferences legacy() {
        return activity.getSharedPreferences("taptap_compliance", 0);
    }

    @Test
    public void unverifiedPlayerConfirmsInTheDialogThenPaymentsFollowTheAgeBand() throws Exception {
        startupShowsDialog("kid");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With showSwitchAccount sent as {} in setUp, the dialog shows two buttons, and the third
        // test presses a third button after turning it on.
        assertEquals(2, views(Button.class).size());
        confirm("", idCard(10));
        assertTrue(shownText().contains("请填写姓名和身份证号"));
        // The pause gives a late code time to arrive, so the check shows that the empty name was
        // refused with no callback.
        Thread.sleep(50);
        assertTrue(dialog.isShowing() && codes.isEmpty());

        confirm("小明", idCard(10));
        await(() -> codes.contains(500));
        assertFalse(dialog.isShowing());
        // A card from idCard(10) yields age range 8 and 3600 remaining, while the adult in the
        // second test yields 18 and -1.
        assertEquals(8, route("getAgeRange", null).getJSONObject("data").getInt("ageRange"));
        assertEquals(3600, route("getUserRemainTime", null).getJSONObject("data").getInt("remainTime"));
        assertEquals(48, token().length());

        assertTrue(route("submitPayment", "{\"amount\":4000}").getBoolean("success"));
        assertEquals(1, route("checkPaymentLimit", "{\"amount\":5000}").getJSONObject("data").getInt("status"));
        JSONObject over = route("checkPaymentLimit", "{\"amount\":5001}").getJSONObject("data");
        assertEquals(0, over.getInt("status"));
        assertEquals("Single payment limit", over.getString("title"));

        // After exit the last code is 1000, and the router answers as if no user were verified.
        assertTrue(route("exit", null).getBoolean("success"));
        assertEquals(1000, (int) codes.get(codes.size() - 1));
        assertEquals("", route("getCurrentAccessToken", null).getJSONObject("data").getString("token"));
        assertEquals(-1, route("getAgeRange", null).getJSONObject("data").getInt("ageRange"));
        assertEquals("no verified user", route("checkPaymentLimit", "{\"amount\":1}").getString("message"));
    }

    @Test
    public void refusedCardStaysOnTheDialogThenUpgradeAndRemoteCheckVerify() throws Exception {
        startupShowsDialog("adult");
        // Read the way idCard lays a card out, this card's eight date digits name a day that does
        // not exist.
        confirm("王五", "11010119900230001X");
        await(() -> shownText().contains("no real birth date"));
        // Port 0 takes any free port, and each request gets 204 with length -1, so no body is
        // sent.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> { exchange.sendResponseHeaders(204, -1); exchange.close(); });
        empty.start();
        // The router is expected to read taptap.server on each request, so the next confirm
        // reaches the empty server.
        System.setProperty("taptap.server", "http://127.0.0.1:" + empty.getAddress().getPort());
        confirm("王五", idCard(30));
        await(() -> shownText().contains("empty compliance response"));
        empty.stop(0);
        System.setProperty("taptap.server", server.url());
        confirm("王五", idCard(30));
        await(() -> codes.contains(500));
        String manual = token();

        route("exit", null);
        // Seeds a legacy entry for the same user id, so startup for adult is expected to verify
        // without the dialog and to issue a new token.
        legacy().edit().putString("legacy_user_id", "adult").putLong("legacy_token_cached_at", 1L).commit();
        codes.clear();
        route("startup", "{\"userId\":\"adult\"}");
        await(() -> codes.contains(500));
        String upgraded = token();
        assertFalse(upgraded.isEmpty() || upgraded.equals(manual));
        assertEquals(18, route("getAgeRange", null).getJSONObject("data").getInt("ageRange"));
        route("setUseAgeRange", "{\"useAgeRange\":false}");
        assertEquals(-1, route("getAgeRange", null).getJSONObject("data").getInt("ageRange"));

        route("exit", null);
        // With the legacy entry gone, the next startup still verifies adult and returns the same
        // token, so the token outlasts exit.
        legacy().edit().clear().commit();
        codes.clear();
        route("startup", "{\"userId\":\"adult\"}");
        await(() -> codes.contains(500));
        assertEquals(upgraded, token());
        assertEquals(-1, route("getUserRemainTime", null).getJSONObject("data").getInt("remainTime"));
        assertEquals(1, route("checkPaymentLimit", "{\"amount\":100000}").getJSONObject("data").getInt("status"));
    }

    @Test
    public void failedUpgradeClearsTheLegacyTokenAndUnreachableServerShowsTheDialog() throws Exception {
        // The legacy entry for old does not lead to verification: the dialog still opens and the
        // entry is removed.
        legacy().edit().putString("legacy_user_id", "old").putLong("legacy_token_cached_at", 1L).commit();
        startupShowsDialog("old");
        await(() -> !legacy().contains("legacy_user_id"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The second visible button closes the dialog and reports exactly one code, 9002.
        views(Button.class).get(1).performClick();
        assertEquals(List.of(9002), codes);
        assertFalse(dialog.isShowing());

        // With the server stopped and showSwitchAccount on, startup still shows the dialog, and
        // its third button adds 1001.
        server.stop();
        route("setShowSwitchAccount", "{\"showSwitchAccount\":true}");
        startupShowsDialog("offline");
        views(Button.class).get(2).performClick();
        assertEquals(List.of(9002, 1001), codes);
    }

    @Test
    public void registeredEventsReachTheEngineUntilUnregistered() throws Exception {
        // Only output written through System.out lands in the buffer, which is restored in finally
        // even if a route throws.
        System.load(System.getProperty("engine.library"));
        PrintStream out = System.out;
        ByteArrayOutputStream engine = new ByteArrayOutputStream();
        System.setOut(new PrintStream(engine, true));
        try {
            route("registerComplianceCallback", null);
            route("exit", null);
            route("unregisterComplianceCallback", null);
            route("exit", null);
        } finally {
            System.setOut(out);
        }
        // Exactly one line: the first exit's 1000 reaches the engine, and the exit after
        // unregistering does not.
        assertEquals("engine: compliance event 1000 \n", engine.toString());
    }
}
