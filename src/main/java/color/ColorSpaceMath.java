/*
 * Converts packed sRGB colours to linear light and CIE XYZ, and between relative luminance Y and
 * lightness L*, all on a 0-100 scale. argbFromLstar goes back only to greys. The CAM16 matrices
 * and white point are shared with the viewing-environment code.
 */
package color;

/**
 * sRGB, CIE XYZ and L* conversions, and the CAM16 cone matrices, for the D65 white point with Y
 * scaled to 100.
 */
final class ColorSpaceMath {

    static final float[][] XYZ_TO_CAM16RGB = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}};

    /**
     * Undoes XYZ_TO_CAM16RGB: multiplying the two gives the identity to float precision.
     */
    static final float[][] CAM16RGB_TO_XYZ = {
            {1.8620678f, -1.0112547f, 0.14918678f},
            {0.38752654f, 0.62144744f, -0.00897398f},
            {-0.01584150f, -0.03412294f, 1.0499644f}};

    static final float[] WHITE_POINT_D65 = {95.047f, 100.0f, 108.883f};

    /**
     * Rows give X, Y and Z; the middle row sums to 1 and the first to about 0.9505, so white (100,
     * 100, 100) maps to X 95.05, Y 100, matching the D65 white point.
     */
    private static final float[][] SRGB_TO_XYZ = {
            {0.41233895f, 0.35762064f, 0.18051042f},
            {0.2126f, 0.7152f, 0.0722f},
            {0.01932141f, 0.11916382f, 0.95034478f}};

    private ColorSpaceMath() {
    }

    /** An sRGB channel (0-255) as linear light, 0-100. */
    private static float linearized(int channel) {
        float c = channel / 255f;
        // Below the threshold the sRGB curve is linear, above it a power curve; 255 gives 100 and
        // 0 gives 0.
        return 100f * (c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f));
    }

    /** Linear light, 0-100, as an sRGB channel, 0-255. */
    private static int delinearized(float linear) {
        float c = linear / 100f;
        float v = c <= 0.0031308f ? c * 12.92f : 1.055f * (float) Math.pow(c, 1 / 2.4f) - 0.055f;
        // Clamped because linear values outside 0-100 would round to channels outside 0-255.
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }

    static float[] xyzFromArgb(int argb) {
        // Alpha in the top byte is ignored.
        float r = linearized((argb >> 16) & 0xff);
        float g = linearized((argb >> 8) & 0xff);
        float b = linearized(argb & 0xff);
        float[] xyz = new float[3];
        for (int i = 0; i < 3; i++) {
            xyz[i] = SRGB_TO_XYZ[i][0] * r + SRGB_TO_XYZ[i][1] * g + SRGB_TO_XYZ[i][2] * b;
        }
        return xyz;
    }

    /** CIE L* (0-100) from relative luminance Y (0-100). */
    static float lstarFromY(float y) {
        float ratio = y / 100f;
        // A linear segment near black and a cube root above it; Y 100 gives L* 100.
        return ratio <= 216f / 24389f ? ratio * 24389f / 27f : 116f * (float) Math.cbrt(ratio) - 16f;
    }

    static float lstarFromArgb(int argb) {
        return lstarFromY(xyzFromArgb(argb)[1]);
    }

    /** The opaque grey of this L*. */
    static int argbFromLstar(float lstar) {
        float fy = (lstar + 16f) / 116f;
        // Inverse of lstarFromY: its threshold at L* 8 is the same point as the ratio threshold
        // there.
        float y = 100f * (lstar > 8f ? fy * fy * fy : lstar * 27f / 24389f);
        int grey = delinearized(y);
        // Alpha is always opaque; L* 100 gives Y 100, grey 255, so 0xffffffff.
        return 0xff000000 | (grey << 16) | (grey << 8) | grey;
    }
}
