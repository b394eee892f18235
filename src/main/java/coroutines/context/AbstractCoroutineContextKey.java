package coroutines.context;

import g2.l_2;

import h2.k_2;

/**
 * Base class for [Key] implementations.
 *
 * @param baseKey the base key. If it is itself an [AbstractCoroutineContextKey], its topmost base key is used.
 * @param safeCast function used by [tryCast] to cast an element.
 */
public abstract class AbstractCoroutineContextKey implements CoroutineContext.Key {
	private final l_2 safeCast;
	private final CoroutineContext.Key topmostKey;

	public AbstractCoroutineContextKey(CoroutineContext.Key baseKey, l_2 safeCast) {
		k_2.e(baseKey, "baseKey");
		k_2.e(safeCast, "safeCast");
		this.safeCast = safeCast;
		this.topmostKey = baseKey instanceof AbstractCoroutineContextKey ? ((AbstractCoroutineContextKey) baseKey).topmostKey : baseKey;
	}

	public final boolean matchesKey(CoroutineContext.Key key) {
		k_2.e(key, "key");
		return key == this || topmostKey == key;
	}

	public final CoroutineContext.Element tryCast(CoroutineContext.Element element) {
		k_2.e(element, "element");
		return (CoroutineContext.Element) safeCast.e(element);
	}
}
