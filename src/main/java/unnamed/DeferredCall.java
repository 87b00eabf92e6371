/*
 * A call kept for later, returning its handler's result when invoked.
 */
package unnamed;

public interface DeferredCall {
    Object invoke();
}
