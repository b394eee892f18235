/*
 * Stores the key an element is looked up by, rejecting a null key at construction so getKey never
 * returns null.
 */
package coroutines.context;

import app.util.Preconditions;

/**
 * Base class for [Element] implementations.
 *
 * @param key the key instance to be associated with this element.
 */
public abstract class AbstractCoroutineContextElement implements CoroutineContext.Element {
	private final CoroutineContext.Key key;

	public AbstractCoroutineContextElement(CoroutineContext.Key key) {
		Preconditions.checkNotNullParameter(key, "key");
		this.key = key;
	}

	@Override
	public CoroutineContext.Key getKey() {
		return key;
	}
}
