/*
 * Lets a key stand for a subtype of a base key. matchesKey accepts either this key or the topmost
 * base key, and tryCast passes an element to the supplied function to get it as this key's element
 * type.
 */
package coroutines.context;

import kotlin.jvm.functions.Function1;
import app.util.Preconditions;

/**
 * Base class for [Key] implementations.
 *
 * @param baseKey the base key. If it is itself an [AbstractCoroutineContextKey], its topmost base key is used.
 * @param safeCast function used by [tryCast] to cast an element.
 */
public abstract class AbstractCoroutineContextKey implements CoroutineContext.Key {
	private final Function1 safeCast;
	private final CoroutineContext.Key topmostKey;

	public AbstractCoroutineContextKey(CoroutineContext.Key baseKey, Function1 safeCast) {
		Preconditions.checkNotNullParameter(baseKey, "baseKey");
		Preconditions.checkNotNullParameter(safeCast, "safeCast");
		this.safeCast = safeCast;
		// Flattening means a chain of A based on B based on C stores C, so matching never has to
		// walk the chain.
		this.topmostKey = baseKey instanceof AbstractCoroutineContextKey ? ((AbstractCoroutineContextKey) baseKey).topmostKey : baseKey;
	}

	public final boolean matchesKey(CoroutineContext.Key key) {
		Preconditions.checkNotNullParameter(key, "key");
		return key == this || topmostKey == key;
	}

	public final CoroutineContext.Element tryCast(CoroutineContext.Element element) {
		Preconditions.checkNotNullParameter(element, "element");
		// The result is whatever safeCast returns, cast to Element; a null return passes through
		// as null.
		return (CoroutineContext.Element) safeCast.invoke(element);
	}
}
