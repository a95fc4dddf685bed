// Stands in for the Flutter engine's binary reply to Dart.
package unnamed;

public interface MethodReply {
    void reply(Object reply);
}
