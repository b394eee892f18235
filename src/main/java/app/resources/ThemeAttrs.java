/*
 * Gathers R.attr ids under short names so the overlay helpers read them from one place. These are
 * attribute ids, not colors, and must be resolved against a theme.
 */
package app.resources;

import app.R;

/**
 * Theme attribute ids read by ThemeOverlayHelper and ElevationOverlay.
 */
public abstract class ThemeAttrs {
    public static final int theme = R.attr.theme;
    public static final int themeOverlay = R.attr.materialThemeOverlay;
    public static final int overlayEnabled = R.attr.elevationOverlayEnabled;
    public static final int accentColor = R.attr.colorAccent;
    public static final int overlayColor = R.attr.elevationOverlayColor;
    public static final int surfaceColor = R.attr.colorSurface;
}
