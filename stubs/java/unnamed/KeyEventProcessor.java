// Stands in for the Flutter embedding's key event processor: keeps each key timing call it gets.
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeyEventProcessor {
    public final List<List<Object>> calls = new ArrayList<>();

    public void handleKeyTiming(boolean handled, long time, Long eventTime, long keyTime) {
        calls.add(Arrays.asList(handled, time, eventTime, keyTime));
    }
}
