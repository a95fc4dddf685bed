package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a map keeping the order of its pairs.
 */
public final class MapBuilder {
    private MapBuilder() {
    }

    public static Map<Object, Object> of(KeyValuePair... pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (KeyValuePair pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
