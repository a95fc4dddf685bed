// Stands in for the Flutter embedding's holder of the latest key time.
package unnamed;

public class TimeHolder {
    public long time;
}
