// Stands in for the Flutter view that receives the window's display features.
package unnamed;

public class WindowInfoListenerHost {
    public WindowLayoutInfoValue displayFeatures;

    public void setWindowInfoListenerDisplayFeatures(WindowLayoutInfoValue value) {
        displayFeatures = value;
    }
}
