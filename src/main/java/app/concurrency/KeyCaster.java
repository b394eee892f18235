/*
 * A one-argument function that narrows a coroutine context element to ExecutorDispatcher and
 * returns null for any other element; ExecutorDispatcher.Key uses its single instance to recognise
 * its own elements.
 */
package app.concurrency;

import coroutines.context.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class KeyCaster extends Lambda implements Function1 {
    public static final KeyCaster instance = new KeyCaster();
    KeyCaster() {
        // Declares an arity of one to the Lambda base.
        super(1);
    }

    public final ExecutorDispatcher cast(CoroutineContext.Element element) {
        return element instanceof ExecutorDispatcher ? (ExecutorDispatcher) element : null;
    }

    @Override
    public Object invoke(Object element) {
        // Throws ClassCastException if the argument is not a CoroutineContext.Element.
        return cast((CoroutineContext.Element) element);
    }
}
