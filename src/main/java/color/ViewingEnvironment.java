/*
 * Holds the CAM16 viewing-condition factors, computed once by create() from a white point,
 * adapting luminance, background lightness and surround and then only read through package
 * getters. DEFAULT is the one instance built here, for sRGB viewing.
 */
package color;

/**
 * CAM16 viewing conditions: the factors that follow from the white point, the adapting
 * luminance, the background and the surround.
 */
final class ViewingEnvironment {

    /** sRGB viewing: D65, adapting luminance of a mid-grey at 200 lux, grey background, average surround. */
    static final ViewingEnvironment DEFAULT = create(ColorSpaceMath.WHITE_POINT_D65,
            (float) (200.0 / Math.PI * 18.418651851244416 / 100.0), 50f, 2f);

    private final float n;
    private final float aw;
    private final float nbb;
    private final float ncb;
    private final float c;
    private final float nc;
    private final float[] rgbD;
    private final float fl;
    private final float flRoot;
    private final float z;

    private ViewingEnvironment(float n, float aw, float nbb, float ncb, float c, float nc,
                               float[] rgbD, float fl, float flRoot, float z) {
        this.n = n;
        this.aw = aw;
        this.nbb = nbb;
        this.ncb = ncb;
        this.c = c;
        this.nc = nc;
        this.rgbD = rgbD;
        this.fl = fl;
        this.flRoot = flRoot;
        this.z = z;
    }

    /**
     * @param whitePoint XYZ of the white, Y = 100
     * @param adaptingLuminance cd/m² of the adapting field
     * @param backgroundLstar L* of the background
     * @param surround 0 dark, 1 dim, 2 average
     */
    static ViewingEnvironment create(float[] whitePoint, float adaptingLuminance, float backgroundLstar,
                                     float surround) {
        // The white point is taken into cone space; the adaptation and achromatic factors below
        // are all per cone channel.
        float[][] m = ColorSpaceMath.XYZ_TO_CAM16RGB;
        float[] rgbW = new float[3];
        for (int i = 0; i < 3; i++) {
            rgbW[i] = whitePoint[0] * m[i][0] + whitePoint[1] * m[i][1] + whitePoint[2] * m[i][2];
        }
        // Surround 0, 1 and 2 give f of 0.8, 0.9 and 1.0.
        float f = 0.8f + surround / 10f;
        // Interpolates within the surround's band: surround 2 gives 0.69, surround 1 gives 0.59,
        // surround 0 gives 0.525.
        float c = f >= 0.9f ? lerp(0.59f, 0.69f, (f - 0.9f) * 10f) : lerp(0.525f, 0.59f, (f - 0.8f) * 10f);
        // The degree of adaptation grows with adapting luminance and is clamped to 0-1 so the
        // per-channel gains stay between no adaptation and full adaptation.
        float d = f * (1f - (1f / 3.6f) * (float) Math.exp((-adaptingLuminance - 42f) / 92f));
        d = Math.max(0f, Math.min(1f, d));
        float[] rgbD = new float[3];
        for (int i = 0; i < 3; i++) {
            // With d of 1 each gain times the white's channel is exactly 100; with d of 0 the gain
            // is 1.
            rgbD[i] = d * (100f / rgbW[i]) + 1f - d;
        }
        float k = 1f / (5f * adaptingLuminance + 1f);
        float k4 = k * k * k * k;
        float k4F = 1f - k4;
        // The luminance-level factor, blended from linear and cube-root terms by k⁴, which shrinks
        // as adapting luminance grows.
        float fl = k4 * adaptingLuminance + 0.1f * k4F * k4F * (float) Math.cbrt(5.0 * adaptingLuminance);
        float fy = (backgroundLstar + 16f) / 116f;
        // Same L*-to-Y formula as ColorSpaceMath.argbFromLstar: background L* 50 gives Y about
        // 18.42.
        float backgroundY = 100f * (backgroundLstar > 8f ? fy * fy * fy : backgroundLstar * 27f / 24389f);
        // For L* 50 against a white Y of 100, n is about 0.184, so z is about 1.909 and nbb about
        // 1.017.
        float n = backgroundY / whitePoint[1];
        float z = 1.48f + (float) Math.sqrt(n);
        float nbb = 0.725f / (float) Math.pow(n, 0.2);
        float[] rgbA = new float[3];
        for (int i = 0; i < 3; i++) {
            float factor = (float) Math.pow(fl * rgbD[i] * rgbW[i] / 100.0, 0.42);
            rgbA[i] = 400f * factor / (factor + 27.13f);
        }
        // The achromatic response of the white, weighting the adapted cone responses 2 : 1 : 0.05.
        float aw = (2f * rgbA[0] + rgbA[1] + 0.05f * rgbA[2]) * nbb;
        // The same value serves as nbb and ncb, f is kept as nc, and the fourth root of fl is
        // stored once for later use.
        return new ViewingEnvironment(n, aw, nbb, nbb, c, f, rgbD, fl, (float) Math.pow(fl, 0.25), z);
    }

    private static float lerp(float start, float stop, float amount) {
        return start + (stop - start) * amount;
    }

    float getN() {
        return n;
    }

    float getAw() {
        return aw;
    }

    float getNbb() {
        return nbb;
    }

    float getNcb() {
        return ncb;
    }

    float getC() {
        return c;
    }

    float getNc() {
        return nc;
    }

    /**
     * Returns the array itself, which every user of this environment shares; treat it as
     * read-only.
     */
    float[] getRgbD() {
        return rgbD;
    }

    float getFl() {
        return fl;
    }

    float getFlRoot() {
        return flRoot;
    }

    float getZ() {
        return z;
    }
}
