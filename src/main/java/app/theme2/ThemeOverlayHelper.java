/*
 * Creates a context for a view that carries a theme overlay style. createThemedContext reads the
 * overlay style from the view's attributes or its default style and wraps the context with it. It
 * then applies on top any theme given in the view's XML through android:theme or ThemeAttrs.theme.
 * When no overlay is set, or the context already wraps that exact style, the given context is
 * returned unchanged.
 */
package app.theme2;

import app.resources.ThemeAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeOverlayHelper {

    private static final int[] themeAttrs = new int[] { android.R.attr.theme,
            ThemeAttrs.theme};
    private static final int[] styleAttrs = new int[] { ThemeAttrs.themeOverlay};

    /**
     * Index 0 (android:theme) wins over index 1 (ThemeAttrs.theme). For example, if only
     * ThemeAttrs.theme is set, index 0 gives 0 and the id from index 1 is returned. If neither is
     * set, the method returns 0.
     */
    private static int getThemeOverlayId(Context ctx, AttributeSet attrs) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, themeAttrs);
        int themeId = a.getResourceId(0, 0);
        if (themeId == 0) {
            themeId = a.getResourceId(1, 0);
        }
        // Hands the TypedArray back for reuse, so it must not be read after this line.
        a.recycle();
        return themeId;
    }

    private static int getStyleOverlayId(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int themeId = a.getResourceId(0, 0);
        a.recycle();
        return themeId;
    }

    public static Context createThemedContext(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        int styleId = getStyleOverlayId(ctx, attrs, defStyleAttr, defStyleRes);

        boolean wrapped = ctx instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) ctx).getThemeResId() == styleId;
        if (styleId == 0 || wrapped) {
            // Bail out if there is no overlay or the context has already been wrapped with the style
            return ctx;
        }

        ContextThemeWrapper wrappedContext = new ContextThemeWrapper(ctx, styleId);

        int xmlId = getThemeOverlayId(ctx, attrs);
        // The XML theme is applied with force set to true, so its values replace any that the
        // overlay style set.
        if (xmlId != 0) {
            // If we have a valid theme overlay, apply it
            wrappedContext.getTheme().applyStyle(xmlId, true);
        }
        return wrappedContext;
    }
}
