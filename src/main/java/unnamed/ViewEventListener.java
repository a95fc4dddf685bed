/*
 * Contract for attaching to a source, testing and setting integer features, and detaching.
 */
package unnamed;

public interface ViewEventListener {
    void attach(io.flutter.view.b source);

    boolean hasFeature(int feature);

    void setFeature(int feature);

    void detach();
}
