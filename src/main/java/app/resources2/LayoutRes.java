/*
 * Holds one layout resource id as a compile-time constant.
 */
package app.resources2;

public abstract class LayoutRes {
   public static final int layoutId = 2130903388;
}
