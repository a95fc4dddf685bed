/*
 * Adds no members to the window-size-class listener it extends.
 */
package unnamed;

public interface LayoutCallbacks extends WindowSizeClassListener {
}
