package app.core;

/**
 * Another name for JallalinApi, kept for the callers that use it.
 */
public abstract class ApiClient extends JallalinApi {
}
