/*
 * Robolectric tests for small helper classes of the app. They cover reply wrappers for channel
 * results, a boolean reply handler, a key-event task, content sensitivity for a view found by id,
 * a window-layout manager that shares one component subscription per activity, and iterator,
 * executor and throw helpers. Each test builds the objects directly and checks the values they
 * pass on or the exceptions they throw.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CancellationException;

import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ProduceKt;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.channels.ReceiveChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    @Test
    public void resultWrapperRepliesThroughTheCodecOrKeepsBytes() {
        List<Object> replies = new ArrayList<>();
        // Mode 0 encodes each result with the call's codec and passes the bytes to the reply
        // callback.
        ResultWrapper reply = new ResultWrapper(0, new MethodCall("m", new CodecHolder()), (MethodReply) replies::add);
        reply.success("ok");
        reply.error("E2", "bad", 3);
        reply.notImplemented();
        // success is encoded as a one-element array and error as code, message and details.
        assertEquals("[\"ok\"]", new String(((ByteBuffer) replies.get(0)).array(), StandardCharsets.UTF_8));
        assertEquals("[\"E2\",\"bad\",3]", new String(((ByteBuffer) replies.get(1)).array(), StandardCharsets.UTF_8));
        // notImplemented replies with null rather than encoded bytes.
        assertNull(replies.get(2));

        BinaryHolder holder = new BinaryHolder();
        byte[] bytes = {1, 2};
        // In mode 1, success hands the very same byte array to the holder, while error only logs
        // under the RestorationChannel tag.
        ResultWrapper wrapper = new ResultWrapper(1, holder, bytes);
        wrapper.success("unused");
        wrapper.notImplemented();
        wrapper.error("E1", "lost", null);
        assertSame(bytes, holder.bytes);
        assertEquals("Error E1 while sending restoration data to framework: lost", ShadowLog.getLogsForTag("RestorationChannel").get(0).msg);
    }

    @Test
    public void keyReplyAndKeyEventTask() throws Exception {
        List<Boolean> results = new ArrayList<>();
        // The outer handler passes results to the inner one, which reports true only for a Boolean
        // true "handled". A missing value, a string or a null message all give false.
        TapTapBridgeHandler reply = new TapTapBridgeHandler(0, new TapTapBridgeHandler(0, (BooleanCallback) results::add));
        reply.onMessage(new JSONObject("{\"handled\":true}"));
        reply.onMessage(new JSONObject("{}"));
        reply.onMessage(new JSONObject("{\"handled\":\"maybe\"}"));
        reply.onMessage(null);
        assertEquals(Arrays.asList(true, false, false, false), results);

        KeyEventProcessor processor = new KeyEventProcessor();
        TimeHolder holder = new TimeHolder();
        KeyEventTask task = new KeyEventTask(processor, holder, 5L, new KeyEvent(100L, 200L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0), 0);
        // The time is set after the task is built but before it runs, and 42 is recorded, so the
        // task reads the holder when it runs. The recorded 200 is the key event's event time, not
        // its down time of 100.
        holder.time = 42L;
        task.run();
        assertEquals(Arrays.asList(false, 42L, 5L, 200L), processor.calls.get(0));
    }

    @Test
    public void contentSensitivityReadSetAndUnknownView() {
        ActivityHolder activity = Robolectric.buildActivity(ActivityHolder.class).setup().get();
        View view = new View(activity);
        view.setId(7);
        activity.setContentView(view);
        // The controller looks up the view with id 7 in the activity.
        ContentSensitivityController controller = new ContentSensitivityController(7, activity, new ViewHolder());
        assertEquals(View.CONTENT_SENSITIVITY_AUTO, controller.getContentSensitivity());
        controller.setContentSensitivity(View.CONTENT_SENSITIVITY_SENSITIVE);
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, view.getContentSensitivity());
        ContentSensitivityController unknown = new ContentSensitivityController(8, activity, new ViewHolder());
        // With no view for id 8, both reading and setting throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, unknown::getContentSensitivity);
        assertThrows(IllegalArgumentException.class, () -> unknown.setContentSensitivity(1));
    }

    @Test
    public void layoutOneSubscriptionPerActivityUntilTheLastCallbackGoes() {
        WindowLayoutComponent component = new WindowLayoutComponent();
        component.layout = new WindowLayoutInfo(Arrays.asList("fold"));
        WindowLayoutManager manager = new WindowLayoutManager(component, new ExtensionAdapter());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        WindowInfoListenerHost first = new WindowInfoListenerHost();
        WindowInfoListenerHost second = new WindowInfoListenerHost();
        ValueCallback a = new ValueCallback(0, first);
        ValueCallback b = new ValueCallback(0, second);
        ProducerScope[] scope = new ProducerScope[1];
        ReceiveChannel flow = produce(scope);
        // This callback sends into a producer scope whose channel is cancelled before the other
        // listeners are added.
        ValueCallback closed = new ValueCallback(1, scope[0]);
        manager.addListener(activity, Runnable::run, closed);
        flow.cancel((CancellationException) null);
        manager.addListener(activity, Runnable::run, a);
        manager.addListener(activity, Runnable::run, b);
        // All three listeners for one activity share a single registration on the component.
        assertEquals(1, component.listeners.size());
        // A listener added to the existing subscription gets the last known layout at once.
        assertEquals(Arrays.asList("fold"), second.displayFeatures.displayFeatures);
        // Pushing a new layout through the one registered listener reaches both live callbacks.
        component.listeners.keySet().iterator().next().accept(new WindowLayoutInfo(Arrays.asList("hinge")));
        assertEquals(Arrays.asList("hinge"), first.displayFeatures.displayFeatures);
        assertEquals(Arrays.asList("hinge"), second.displayFeatures.displayFeatures);
        manager.removeListener(a);
        manager.removeListener(closed);
        // Removing a and the closed callback keeps the subscription, because b still needs it;
        // removing b, the last one, unregisters it.
        assertEquals(1, component.listeners.size());
        manager.removeListener(b);
        assertTrue(component.listeners.isEmpty());
    }

    @Test
    public void layoutForOtherContextsIsOneEmptyValueIntoAProducerScope() {
        WindowLayoutComponent component = new WindowLayoutComponent();
        WindowLayoutManager manager = new WindowLayoutManager(component, new ExtensionAdapter());
        ProducerScope[] scope = new ProducerScope[1];
        ReceiveChannel channel = produce(scope);
        // For a non-activity context, one empty value is sent and nothing registers on the
        // component.
        manager.addListener(RuntimeEnvironment.getApplication(), Runnable::run, new ValueCallback(1, scope[0]));
        assertEquals(Collections.emptyList(), ((WindowLayoutInfoValue) channel.poll()).displayFeatures);
        assertNull(channel.poll());
        assertTrue(component.listeners.isEmpty());
        channel.cancel((CancellationException) null);
    }

    private static ReceiveChannel produce(ProducerScope[] scope) {
        // An unconfined dispatcher and an unlimited buffer let values be polled at once. The block
        // stores its scope and returns the suspended marker without resuming, so the channel stays
        // open until the test cancels it.
        return ProduceKt.<Object>produce(GlobalScope.INSTANCE, Dispatchers.getUnconfined(), Channel.UNLIMITED, (s, c) -> {
            scope[0] = s;
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        });
    }

    @Test
    public void iteratorsExecutorHolderAndThrowHelpers() {
        // From 1 to 7 in steps of 3 yields 1, 4 and 7, then nextInt throws. A start above the end
        // yields nothing.
        IntRangeIterator range = new IntRangeIterator(1, 7, 3);
        List<Object> seen = new ArrayList<>();
        range.forEachRemaining(seen::add);
        assertEquals(Arrays.asList(1, 4, 7), seen);
        assertThrows(NoSuchElementException.class, range::nextInt);
        assertFalse(new IntRangeIterator(5, 3, 1).hasNext());

        List<Object> mapped = new ArrayList<>();
        // Mappings compose from the inside out: 1 becomes 10, then "n10".
        new MappedIterable(new MappedIterable(Arrays.asList(1, 2), v -> (Integer) v * 10), v -> "n" + v).forEach(mapped::add);
        assertEquals(Arrays.asList("n10", "n20"), mapped);

        assertSame(ExecutorHolder.getInstance(), ExecutorHolder.getInstance());
        assertThrows(IOException.class, () -> ThrowHelpers.throwIOException("disk"));
    }
}
