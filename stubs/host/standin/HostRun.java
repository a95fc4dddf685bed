// Stands in for the hosts that drive the program, doing their part and no more: the Flutter engine's
// Dart side (method calls on the app's channels) and Unreal Engine (the routers' route calls, with
// its native side loaded from stubs/native). It starts the stand-in server, launches MainActivity in
// Robolectric and sends the calls of the file named by the system property "calls", one a line,
// printing every reply as the host receives it.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.taptap.sdk.compliance.internal.ue.TapComplianceUERouter;
import com.taptap.sdk.core.internal.ue.TapCoreUERouter;
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback;
import com.taptap.sdk.login.internal.ue.TapLoginUERouter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.tumu6735.tumu_tycoon.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.KeyStoreProvider;
import unnamed.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class HostRun {
    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        System.setProperty("taptap.server", server.url());
        Security.addProvider(new KeyStoreProvider());
        System.load(System.getProperty("engine.library"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
            String label = parts[0] + " " + (parts.length > 1 ? parts[1] : "");
            String rest = parts.length > 2 ? parts[2] : null;
            System.out.println("> " + line.trim());
            switch (parts[0]) {
                case "taptap":
                case "session":
                    Object arguments = rest == null ? null : plain(new JSONTokener(rest).nextValue());
                    // A null reply is printed as "not implemented" and the run goes on, whereas
                    // Flutter's Dart side would throw a MissingPluginException for that call.
                    activity.channels.send("tumu_tycoon/" + parts[0], new MethodCall(parts[1], arguments),
                            reply -> System.out.println("  " + label + " reply: " + (reply == null ? "not implemented"
                                    : StandardCharsets.UTF_8.decode(((ByteBuffer) reply).duplicate()))));
                    break;
                case "core":
                case "compliance":
                case "login":
                    String request = new JSONObject().put("method", parts[1]).putOpt("params", rest).toString();
                    EngineBridgeCallback callback = result -> System.out.println("  " + label + " callback: " + result);
                    String returned = parts[0].equals("core") ? TapCoreUERouter.route(activity, request, callback)
                            : parts[0].equals("login") ? TapLoginUERouter.route(activity, request, callback)
                            : TapComplianceUERouter.route(activity, request, callback);
                    System.out.println("  " + label + " returned: " + returned);
                    break;
                case "player":
                    server.player(parts[1]);
                    break;
                case "dialog":
                    click(parts);
                    break;
                case "wait":
                    waitFor(Long.parseLong(parts[1]));
                    break;
                default:
                    System.out.println("  unknown line");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
    }

    // The app's clock moves on by ms; the server and the SDK's threads get real time too (at most 2 s).
    private static void waitFor(long ms) throws InterruptedException {
        for (long step = 0; step < ms; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (step < 2000) Thread.sleep(10);
        }
    }

    private static void click(String[] parts) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("  no dialog is shown");
            return;
        }
        List<EditText> fields = new ArrayList<>();
        List<Button> buttons = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields, buttons);
        int which = parts[1].equals("confirm") ? 0 : parts[1].equals("cancel") ? 1 : 2;
        if (which == 0) {
            String[] values = parts.length > 2 ? parts[2].split("\\s+", 2) : new String[0];
            fields.get(0).setText(values.length > 0 ? values[0] : "");
            fields.get(1).setText(values.length > 1 ? values[1] : "");
        }
        if (which >= buttons.size()) {
            System.out.println("  the dialog has no such button");
            return;
        }
        buttons.get(which).performClick();
    }

    private static void collect(View view, List<EditText> fields, List<Button> buttons) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof Button) buttons.add((Button) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields, buttons);
        }
    }

    // A JSON object becomes map arguments, an array a list, JSON null a Java null.
    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
