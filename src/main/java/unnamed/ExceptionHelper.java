/*
 * Declares an interface with no members, so implementers add nothing for it.
 */
package unnamed;

public interface ExceptionHelper {
}
