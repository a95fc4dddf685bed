// Stands in for the Flutter engine's method channel with its JSON method codec: a success envelope
// is the UTF-8 JSON [result], an error envelope [code, message, details].
package unnamed;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class CodecHolder {
    public final Codec codec = new Codec();

    public static final class Codec {
        public ByteBuffer encodeSuccess(Object result) {
            return encode(new JSONArray().put(JSONObject.wrap(result)));
        }

        public ByteBuffer encodeError(String code, String message, Object details) {
            return encode(new JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)));
        }

        private static ByteBuffer encode(JSONArray envelope) {
            return ByteBuffer.wrap(envelope.toString().getBytes(Charsets.UTF8));
        }
    }
}
