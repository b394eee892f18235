/*
 * The private constructor makes it impossible to create, and its type only tells one constructor
 * signature from another.
 */
package app.update;

/**
 * Parameter type that marks AppUpdateOptionsImpl's constructor. Never created; callers pass null.
 */
final class OptionsConstructorTag {
    private OptionsConstructorTag() {}
}
