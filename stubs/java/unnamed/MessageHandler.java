// Stands in for the Flutter engine's handler of a reply message.
package unnamed;

public interface MessageHandler {
    void onMessage(Object message);
}
