/*
 * Declares an interface with no members, so implementers need to provide no methods.
 */
package unnamed;

public interface Continuation {
}
