// Stands in for the Flutter engine's method channels: the app registers a handler by channel name and
// the host sends Dart's calls to it; each reply goes back through ResultWrapper kind 0 and the JSON codec.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class ChannelRegistry {
    public final Map<String, MethodCallHandler> handlers = new HashMap<>();
    public final CodecHolder codec = new CodecHolder();

    public void register(String channel, MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, MethodReply reply) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        handler.onMethodCall(call, new ResultWrapper(0, new MethodCall(channel, codec), reply));
    }
}
