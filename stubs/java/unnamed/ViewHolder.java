// Stands in for the Flutter embedding's view holder that keeps its content sensitivity controller.
package unnamed;

public class ViewHolder {
    public ContentSensitivityController controller;
}
