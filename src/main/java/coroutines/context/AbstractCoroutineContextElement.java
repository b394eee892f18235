package coroutines.context;

import h2.k_2;

/**
 * Base class for [Element] implementations.
 *
 * @param key the key instance to be associated with this element.
 */
public abstract class AbstractCoroutineContextElement implements CoroutineContext.Element {
	private final CoroutineContext.Key key;

	public AbstractCoroutineContextElement(CoroutineContext.Key key) {
		k_2.e(key, "key");
		this.key = key;
	}

	@Override
	public CoroutineContext.Key getKey() {
		return key;
	}
}
