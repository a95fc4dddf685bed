/*
 * An abstract class with no members, so subclasses have nothing to override.
 */
package unnamed;

public abstract class ExecutorBase {
}
