/*
 * Holds one string resource id as a compile-time constant.
 */
package app.resources2;

public abstract class StringRes {
   public static final int stringId = 2131887223;
}
