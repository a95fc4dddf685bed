/*
 * An interface that declares no members, so implementing it asks for nothing.
 */
package unnamed;

public interface CoroutineContextElement {
}
