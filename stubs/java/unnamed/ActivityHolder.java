// Stands in for the Flutter engine's activity base: an Activity whose engine carries method channels.
package unnamed;

import android.app.Activity;

public class ActivityHolder extends Activity {
    public final ChannelRegistry channels = new ChannelRegistry();
}
