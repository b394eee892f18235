/*
 * Tints surface-coloured backgrounds according to elevation. It reads from the theme whether
 * tinting is on, the accent, overlay and surface colours, and the screen density. compositeOverlay
 * leaves a colour alone unless tinting is enabled and the colour, ignoring alpha, equals the theme
 * surface colour. For those colours it calls overlay, which blends the accent over an opaque copy
 * at an elevation-derived strength, adds a faint overlay-colour layer, and restores the original
 * alpha.
 */
package overlay;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;
import app.resources.ThemeAttrs;

import android.content.Context;
import android.graphics.Color;

public class ElevationOverlay {
    private final boolean enabled;
    private final int overlayColor;
    private final int surfaceColor;
    private final float density;
    private final int accentColor;
    /**
     * Math.round(5.1) is 5, so the extra tint layer has alpha 5 out of 255.
     */
    private static final int OVERLAY_TINT_ALPHA = (int) Math.round(5.1);

    public ElevationOverlay(Context context) {
        this(
            MaterialAttributes.resolveBoolean(context, ThemeAttrs.overlayEnabled, false),
            MaterialColors.getColor(context, ThemeAttrs.accentColor, 0),
            MaterialColors.getColor(context, ThemeAttrs.overlayColor, 0),
            MaterialColors.getColor(context, ThemeAttrs.surfaceColor, 0),
            context.getResources().getDisplayMetrics().density
        );
    }

    private boolean isSurfaceColor(int color) {
        // Compares with alpha forced to 255, so a translucent copy of the surface colour still
        // counts as surface.
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }

    /**
     * Alpha grows with the log of elevation over density. With density 2 and elevation 2, ln(1 +
     * 1) * 4.5 + 2 is about 5.12, giving 0.0512. The result is capped at 1 and is 0 for
     * non-positive elevation or density.
     */
    public float calculateOverlayAlpha(float elevation) {
        float density = this.density;
        if (!(density <= 0.0f) && !(elevation <= 0.0f)) {
            float elevationToAlphaFactor = (((float) Math.log1p(elevation / density)) * 4.5f) + 2.0f;
            return Math.min(elevationToAlphaFactor / 100.0f, 1.0f);
        } else {
            return 0.0f;
        }
    }

    public int overlay(int originalColor, float elevation) {
        float alpha = calculateOverlayAlpha(elevation);
        int originalAlpha = Color.alpha(originalColor);
        int backgroundOpaque = 255;

        // Blending is done on an opaque copy so the original alpha does not weaken the layers;
        // that alpha is put back at the end.
        int opaqueColor = androidx.core.graphics.ColorUtils.setAlphaComponent(originalColor, backgroundOpaque);
        int accentLayered = MaterialColors.layer(opaqueColor, accentColor, alpha);

        // At zero alpha the accent layer leaves the colour unchanged, and skipping the tint keeps
        // a flat surface exactly as it was.
        if (alpha > 0.0f) {
            // Add layer for the overlay tint, if desired.
            if (overlayColor != 0) {
                accentLayered = MaterialColors.layer(
                    accentLayered,
                    androidx.core.graphics.ColorUtils.setAlphaComponent(overlayColor, OVERLAY_TINT_ALPHA));
            }
        }

        return androidx.core.graphics.ColorUtils.setAlphaComponent(accentLayered, originalAlpha);
    }

    public int compositeOverlay(int color, float elevation) {
        return enabled && isSurfaceColor(color) ? overlay(color, elevation) : color;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public ElevationOverlay(
        boolean enabled,
        int accentColor,
        int overlayColor,
        int surfaceColor,
        float density) {
        this.enabled = enabled;
        this.accentColor = accentColor;
        this.overlayColor = overlayColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }
}
