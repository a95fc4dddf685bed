/*
 * Defers a key-timing report to its owner, passing false, the holder's time, the captured event
 * time and the key event's own timestamp.
 */
package unnamed;

import android.view.KeyEvent;

public final class KeyEventTask implements Runnable {
    public final int mode;
    public final KeyEventProcessor owner;
    public final TimeHolder holder;
    public final long eventTime;
    public final KeyEvent event;

    public KeyEventTask(KeyEventProcessor owner, TimeHolder holder, long eventTime, KeyEvent event, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.holder = holder;
        this.eventTime = eventTime;
        this.event = event;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // holder.time is read when the task runs, not when it was built, so it reflects
                // any change made to the holder in between.
                this.owner.handleKeyTiming(false, holder.time, eventTime, event.getEventTime());
                return;
            default:
                this.owner.handleKeyTiming(false, holder.time, eventTime, event.getEventTime());
        }
    }
}
