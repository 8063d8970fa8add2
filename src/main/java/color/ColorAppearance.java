package color;

import androidx.core.graphics.ColorUtils;

/**
 * CAM16 appearance of one color, plus CAM16-UCS coordinates used for distances. Instances are
 * immutable.
 */
class ColorAppearance {

    private final float jLightness; // hue in degrees, in [0, 360)
    private final float chroma; // chroma C
    private final float saturation; // lightness J
    private final float hueAngle; // brightness Q
    private final float colorfulness; // colorfulness M
    private final float hue; // saturation s

    // Coordinates in the CAM16-UCS space, used for distance calculations.
    private final float redGreenAxis; // lightness J*
    private final float yellowBlueAxis; // a*
    private final float brightness; // b*

    ///// Initialization methods

    /** Create a ColorAppearance object from its parts, rather than from an ARGB color.
     *
     */
    ColorAppearance(
        float j, float chr, float sat, float hueAngle, float colorful, float h, float redGreen, float blueYellow, float lightness) {
        // Arguments are stored by position. fromArgbWithViewing passes hue, C, J, Q, M, s, J*, a*,
        // b*, so the field comments, not the names, say what each holds.
        jLightness = j;
        chroma = chr;
        saturation = sat;
        this.hueAngle = hueAngle;
        colorfulness = colorful;
        hue = h;
        redGreenAxis = redGreen;
        yellowBlueAxis = blueYellow;
        brightness = lightness;
    }

    /**
     * Bisects the first fromJch argument, lightness J, over [0, 100] with chroma and hue fixed,
     * until the rendered L* matches tone. The range drops below 0.01 after 14 halvings (100 / 2^14
     * ≈ 0.006). Returns null when no step qualifies.
     */
    private static ColorAppearance solveChromaForTone(float hue, float inputChroma, float tone) {
        float epsilon = 0.01f;
        float lowChroma = 0.0f;
        float highChroma = 100.0f;
        ColorAppearance bestAppearance = null;

        float minChromaMinusTone = 1000.0f;
        float minDistance = 1000.0f;
        while (Math.abs(lowChroma - highChroma) > epsilon) {
            float midChroma = lowChroma + (highChroma - lowChroma) / 2.0f;

            ColorAppearance midAppearance = fromJch(midChroma, inputChroma, hue);
            int testColor = midAppearance.toArgb();
            float testTone = ColorSpaceMath.lstarFromArgb(testColor);

            float currentChroma = Math.abs(tone - testTone);
            // A step qualifies when its L* is within 0.2 of tone and the rendered color lies
            // within distance 1 of the ideal J and C at the requested hue.
            if (currentChroma < 0.2f) {
                ColorAppearance testAppearance = fromArgb(testColor);
                float currentDistance = testAppearance.distanceTo(fromJch(testAppearance.getSaturation(), testAppearance.getChroma(), hue));

                if (currentDistance <= 1) {
                    // The latest qualifying step replaces earlier ones. These values are not
                    // running minimums.
                    minDistance = currentDistance;
                    minChromaMinusTone = currentChroma;
                    bestAppearance = testAppearance;
                }
            }

            // Exits early only when both tone and distance match exactly.
            if (minChromaMinusTone == 0.0f && minDistance == 0.0f) {
                break;
            }

            // Assumes L* rises with J, so a result that is too dark raises the lower bound.
            if (testTone < tone) {
                lowChroma = midChroma;
            } else {
                highChroma = midChroma;
            }
        }

        return bestAppearance;
    }

    static ColorAppearance fromArgb(int argb) {
        return fromArgbWithViewing(argb, ViewingEnvironment.DEFAULT);
    }
    /**
     * Computes the CAM16 appearance of a color.
     *
     * @param argb ARGB representation of a color.
     * @param m Information about the environment where the color was observed.
     */
    static ColorAppearance fromArgbWithViewing(int argb, ViewingEnvironment m) {
        float[] xyz = ColorSpaceMath.xyzFromArgb(argb);
        float[][] matrix = ColorSpaceMath.XYZ_TO_CAM16RGB;
        float x = xyz[0];
        float y = xyz[1];
        float z = xyz[2];
        float[] rgbD =
            new float[] {
                m.getRgbD()[0] * (x * matrix[0][0] + y * matrix[0][1] + z * matrix[0][2]),
                m.getRgbD()[1] * (x * matrix[1][0] + y * matrix[1][1] + z * matrix[1][2]),
                m.getRgbD()[2] * (x * matrix[2][0] + y * matrix[2][1] + z * matrix[2][2])
            };
        // CAM16 response compression: a 0.42 power, then 400·x/(x+27.13). abs and signum make
        // negative components mirror positive ones. Example: a compressed value of 27.13 gives a
        // response of 200.
        float rAF = (float) Math.pow(m.getFl() * Math.abs(rgbD[0]) / 100.0, 0.42);
        float gAF = (float) Math.pow(m.getFl() * Math.abs(rgbD[1]) / 100.0, 0.42);
        float bAF = (float) Math.pow(m.getFl() * Math.abs(rgbD[2]) / 100.0, 0.42);
        float rA = (Math.signum(rgbD[0]) * 400.0f * rAF) / (rAF + 27.13f);
        float gA = (Math.signum(rgbD[1]) * 400.0f * gAF) / (gAF + 27.13f);
        float bA = (Math.signum(rgbD[2]) * 400.0f * bAF) / (bAF + 27.13f);
        // redness-greenness
        float aPos = (float) (11.0 * rA + -12.0 * gA + bA) / 11.0f;
        // yellowness-blueness
        float bPos = (float) (rA + gA - 2.0 * bA) / 9.0f;
        // auxiliary components
        float u = (20.0f * rA + 20.0f * gA + 21.0f * bA) / 20.0f;
        float p2 = (40.0f * rA + 20.0f * gA + 1.0f * bA) / 20.0f;
        // hue
        float atan2 = (float) Math.atan2(bPos, aPos);
        float atanDegrees = atan2 * 180.0f / 3.1415927f;
        // atan2 yields (-180, 180] degrees, and negatives wrap. For example, -90 becomes 270, so
        // hue lies in [0, 360).
        float hue =
            atanDegrees < 0
                ? atanDegrees + 360.0f
                : atanDegrees >= 360 ? atanDegrees - 360.0f : atanDegrees;
        float hRad = hue * 3.1415927f / 180.0f;
        // achromatic response to color
        float ac = p2 * m.getNbb();
        // CAM16 lightness and brightness
        float J = 100.0f * (float) Math.pow(ac / m.getAw(), m.getC() * m.getZ());
        float Q =
            (4.0f / m.getC())
                * (float) Math.sqrt(J / 100.0f)
                * (m.getAw() + 4.0f)
                * m.getFlRoot();
        // CAM16 chroma, colorfulness, and saturation.
        float huePrime = (hue < 20.14) ? hue + 360 : hue;
        // Per CAM16, huePrime adds 360 to hues below 20.14 before this eccentricity factor.
        float eHue = 0.25f * (float) (Math.cos(huePrime * Math.PI / 180.0 + 2.0) + 3.8);
        float p1 =
            50000.0f / 13.0f * eHue * m.getNc() * m.getNcb() * (float) Math.sqrt(aPos * aPos + bPos * bPos);
        float t = p1 / (u + 0.305f);
        float alpha =
            (float) Math.pow(1.64 - Math.pow(0.29, m.getN()), 0.73) * (float) Math.pow(t, 0.9);
        // CAM16 chroma, colorfulness, saturation
        float C = alpha * (float) Math.sqrt(J / 100.0);
        float M = C * m.getFlRoot();
        float s = 50.0f * (float) Math.sqrt((alpha * m.getC()) / (m.getAw() + 4.0f));
        // Lab space
        float jstar = (1.0f + 100.0f * 0.007f) * J / (1.0f + 0.007f * J);
        float mstar = 1.0f / 0.0228f * (float) Math.log(1.0f + 0.0228f * M);
        float astar = mstar * (float) Math.cos(hRad);
        float bstar = mstar * (float) Math.sin(hRad);

        return new ColorAppearance(hue, C, J, Q, M, s, jstar, astar, bstar);
    }

    /**
     * Create a ColorAppearance object from lightness J, chroma, and hue.
     *
     * @param j Lightness for the ColorAppearance
     * @param c Chroma for the ColorAppearance
     * @param h Hue for the ColorAppearance
     * @return A ColorAppearance object
     */
    private static ColorAppearance fromJch(float j, float c, float h) {
        return fromJchWithViewing(j, c, h, ViewingEnvironment.DEFAULT);
    }
    /**
     * Create a ColorAppearance object from lightness J, chroma, and hue.
     *
     * @param j Lightness J
     * @param c Chroma
     * @param h Hue in degrees
     * @param m Viewing conditions
     * @return A ColorAppearance object
     */
    private static ColorAppearance fromJchWithViewing(float j, float c, float h, ViewingEnvironment m) {
        // A j of 0 makes alpha infinite, or NaN when c is also 0, and s inherits that. Midpoints
        // in solveChromaForTone stay above 0.
        float alpha = c / (float) Math.sqrt(j / 100.0);
        float Q = (4.0f / m.getC() * (float) Math.sqrt(j / 100.0) * (m.getAw() + 4.0f) * m.getFlRoot());
        float M = c * m.getFlRoot();
        float s = 50.0f * (float) Math.sqrt((alpha * m.getC()) / (m.getAw() + 4.0f));
        // Lab space
        float jstar = (1.0f + 100.0f * 0.007f) * j / (1.0f + 0.007f * j);
        float mstar = 1.0f / 0.0228f * (float) Math.log(1.0 + 0.0228 * M);
        float astar = mstar * (float) Math.cos(h * 3.1415927f / 180.0f);
        float bstar = mstar * (float) Math.sin(h * 3.1415927f / 180.0f);

        return new ColorAppearance(h, c, j, Q, M, s, jstar, astar, bstar);
    }
    /** Finds an ARGB color with the given hue, chroma and tone.
     *
     * @param hue The desired hue. Expected range is [0, 360].
     * @param chroma The desired chroma.
     * @param tone The desired lightness in L* in the range [0, 100].
     * @returns an ARGB representation
     */
    static int solveToInt(float hue, float chroma, float tone) {
        return solveToIntWithViewing(hue, chroma, tone, ViewingEnvironment.DEFAULT);
    }

    /** Finds an ARGB color with the given hue, chroma and tone.
     *
     * @param hue The desired hue. Expected range is [0, 360].
     * @param chroma The desired chroma.
     * @param tone The desired lightness in L* in the range [0, 100].
     * @param viewing Viewing conditions for the color returned.
     * @returns an ARGB representation
     */
    static int solveToIntWithViewing(float hue, float chroma, float tone, ViewingEnvironment viewing) {
        // Greys skip the search and come from L* alone: chroma below 1, or a tone that rounds to 0
        // or 100 (e.g. 0.4 or 99.5).
        if (chroma < 1.0 || Math.round(tone) <= 0.0 || Math.round(tone) >= 100.0) {
            return ColorSpaceMath.argbFromLstar(tone);
        }

        // Hue is clamped to [0, 360], not wrapped, so -10 becomes 0.
        hue = hue < 0.0 ? 0 : Math.min(360, hue);

        float high = chroma;
        float mid = chroma;
        float low = 0.0f;
        boolean isFirstLoop = true;

        ColorAppearance answer = null;
        while (Math.abs(low - high) >= 0.4f) {
            ColorAppearance possibleAnswer = ColorAppearance.solveChromaForTone(
                hue, mid, tone
            );
            // The first pass tries the full requested chroma and returns at once on success.
            // Otherwise bisection starts at half of it.
            if (isFirstLoop) {
                if (possibleAnswer != null) {
                    return possibleAnswer.toArgbWithViewing(viewing);
                } else {
                    isFirstLoop = false;
                    mid = low + (high - low) / 2.0f;
                    continue;
                }
            }
            // Failure lowers the upper bound, while success raises the lower one and keeps the
            // answer, so the highest working chroma wins. Example: chroma 40 probes 40, then 20,
            // and stops once the gap is below 0.4, after at most 8 searches.
            if (possibleAnswer == null) {
                // No match at this chroma
                high = mid;
            } else {
                answer = possibleAnswer;
                low = mid;
            }

            mid = low + (high - low) / 2.0f;
        }
        // No chroma worked, so fall back to the grey of the same tone.
        if (answer == null) {
            return ColorSpaceMath.argbFromLstar(tone);
        } else {
            return answer.toArgbWithViewing(viewing);
        }
    }

    ///// Helper methods

    /**
     * Calculates the distance between two colors in the CAM16-UCS color space.
     *
     * @param other the color to compare to
     */
    float distanceTo(ColorAppearance other) {
        // dJ compares J*, which is what redGreenAxis holds.
        float dJ = getRedGreenAxis() - other.getRedGreenAxis();
        float dA = getYellowBlueAxis() - other.getYellowBlueAxis();
        float dB = getBrightness() - other.getBrightness();
        double dEPrime = Math.sqrt(dJ * dJ + dA * dA + dB * dB);
        // ΔE = 1.41 · ΔE'^0.63. A ΔE' of 1 gives 1.41, and the threshold of 1 used in
        // solveChromaForTone matches ΔE' ≈ 0.58.
        float dE = (float) (1.41 * Math.pow(dEPrime, 0.63));
        return dE;
    }
    ///// Color attribute getters
    /** a* in CAM16-UCS */
    float getYellowBlueAxis() {
        return yellowBlueAxis;
    }

    /** b* in CAM16-UCS */
    float getBrightness() {
        return brightness;
    }

    /** Chroma C in CAM16 */
    float getChroma() {
        return chroma;
    }

    /** Hue in degrees */
    float getJLightness() {
        return jLightness;
    }

    /** Lightness J in CAM16 */
    float getSaturation() {
        return saturation;
    }
    /** Lightness J* in CAM16-UCS */
    float getRedGreenAxis() {
        return redGreenAxis;
    }
    ///// ARGB conversion

    /** Converts this color to ARGB under the given viewing conditions.
     *
     * @param viewingConditions Information about the environment where the color
     *     will be viewed.
     * @return ARGB representation of color
     */
    int toArgbWithViewing(ViewingEnvironment viewingConditions) {
        // Zero chroma or J gives alpha 0 instead of dividing by sqrt(0).
        float alpha =
            (getChroma() == 0.0 || getSaturation() == 0.0)
                ? 0.0f
                : getChroma() / (float) Math.sqrt(getSaturation() / 100.0);

        float t =
            (float)
                Math.pow(
                    alpha / Math.pow(1.64 - Math.pow(0.29, viewingConditions.getN()), 0.73),
                    1.0 / 0.9);
        float hRad = getJLightness() * 3.1415927f / 180.0f;

        float eHue = 0.25f * (float) (Math.cos(hRad + 2.0) + 3.8);
        float ac =
            viewingConditions.getAw()
                * (float)
                    Math.pow(
                        getSaturation() / 100.0, 1.0 / viewingConditions.getC() / viewingConditions.getZ());
        float p1 =
            eHue * (50000.0f / 13.0f) * viewingConditions.getNc() * viewingConditions.getNcb();
        float p2 = ac / viewingConditions.getNbb();

        // (redA, yellowB)
        float hSin = (float) Math.sin(hRad);
        float hCos = (float) Math.cos(hRad);

        float gamma = 23.0f * (p2 + 0.305f) * t / (23.0f * p1 + 11.0f * t * hCos + 108.0f * t * hSin);
        float a = gamma * hCos;
        float b = gamma * hSin;
        float rA = (460.0f * p2 + 451.0f * a + 288.0f * b) / 1403.0f;
        float gA = (460.0f * p2 - 891.0f * a - 261.0f * b) / 1403.0f;
        float bA = (460.0f * p2 - 220.0f * a - 6300.0f * b) / 1403.0f;

        // A response above 400 in magnitude makes the base negative. Clamping it to 0 avoids a NaN
        // from pow.
        float rCBase = (float) Math.max(0, (27.13 * Math.abs(rA)) / (400.0 - Math.abs(rA)));
        float rC = Math.signum(rA) * (100.0f / viewingConditions.getFl()) * (float) Math.pow(rCBase, (1.0 / 0.42));
        float gCBase = (float) Math.max(0, (27.13 * Math.abs(gA)) / (400.0 - Math.abs(gA)));
        float gC = Math.signum(gA) * (100.0f / viewingConditions.getFl()) * (float) Math.pow(gCBase, (1.0 / 0.42));
        float bCBase = (float) Math.max(0, (27.13 * Math.abs(bA)) / (400.0 - Math.abs(bA)));
        float bC = Math.signum(bA) * (100.0f / viewingConditions.getFl()) * (float) Math.pow(bCBase, (1.0 / 0.42));
        // Dividing by rgbD undoes the factors applied in fromArgbWithViewing.
        float rF = rC / viewingConditions.getRgbD()[0];
        float gF = gC / viewingConditions.getRgbD()[1];
        float bF = bC / viewingConditions.getRgbD()[2];

        float[][] matrix = ColorSpaceMath.CAM16RGB_TO_XYZ;
        float x = matrix[0][0] * rF + matrix[0][1] * gF + matrix[0][2] * bF;
        float y = matrix[1][0] * rF + matrix[1][1] * gF + matrix[1][2] * bF;
        float z = rF * matrix[2][0] + gF * matrix[2][1] + bF * matrix[2][2];

        return ColorUtils.XYZToColor(x, y, z);
    }
    /** Create an ARGB color from this color appearance model color and assumed viewing conditions */
    int toArgb() {
        return toArgbWithViewing(ViewingEnvironment.DEFAULT);
    }
}
