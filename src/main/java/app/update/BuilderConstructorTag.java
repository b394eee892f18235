/*
 * The private constructor makes it impossible to create, and its type only tells one constructor
 * signature from another.
 */
package app.update;

/**
 * Parameter type that marks AppUpdateComponentBuilder's constructor. Never created; callers pass
 * null.
 */
final class BuilderConstructorTag {
    private BuilderConstructorTag() {}
}
