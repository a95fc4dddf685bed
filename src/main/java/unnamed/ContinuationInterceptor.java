/*
 * Declares a context element that wraps continuations and later releases the wrapped ones.
 */
package unnamed;

public interface ContinuationInterceptor extends CoroutineContextElement {
    void releaseInterceptedContinuation(Continuation continuation);

    Continuation interceptContinuation(Continuation continuation);
}
