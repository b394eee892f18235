package app.data;

public class AngleInterpolator {
    public float interpolateAngle(float fraction, float a, float b) {
        // 350 to 10 at 0.5 gives 360; results aren't wrapped to [0, 360).
        return wrapDelta(b - a) * fraction + a;
    }

    // Turns the shorter way round the circle.
    private float wrapDelta(float t) {
        return Math.abs(t) > 180.00f ? t - (Math.signum(t) * 360.00f) : t;
    }
}
