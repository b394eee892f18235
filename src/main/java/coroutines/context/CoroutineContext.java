/*
 * Defines lookup by key, where each element is itself a context.
 */
package coroutines.context;

public interface CoroutineContext {
	Element get(Key key);

	interface Element extends CoroutineContext {
		CoroutineContext.Key getKey();
	}

	interface Key {
	}
}
