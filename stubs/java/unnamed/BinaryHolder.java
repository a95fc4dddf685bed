// Stands in for the Flutter engine's restoration data holder.
package unnamed;

public class BinaryHolder {
    public byte[] bytes;
}
