// Stands in for the Flutter engine's method call handler.
package unnamed;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, ResultWrapper result);
}
