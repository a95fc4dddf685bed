// Stands in for the Flutter engine's callback told whether a key event was handled.
package unnamed;

public interface BooleanCallback {
    void onResult(boolean handled);
}
