/*
 * Solves colours from a requested hue, chroma and tone, and checks that the solved colour lands
 * within tolerance of that tone and chroma.
 */
package color;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorAppearanceTest {

    @Test
    public void solvesAColourOfTheAskedHueChromaAndTone() {
        int color = ColorAppearance.solveToInt(30f, 40f, 50f);
        assertEquals(50f, ColorSpaceMath.lstarFromArgb(color), 0.5f);
        ColorAppearance solved = ColorAppearance.fromArgb(color);
        assertEquals(40f, solved.getChroma(), 2f);

        // With chroma as low as 0.5, the solved colour must come out as an exact grey, with equal
        // red, green and blue, still at tone 50.
        int grey = ColorAppearance.solveToInt(30f, 0.5f, 50f);
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.green(grey), Color.blue(grey));
        assertEquals(50f, ColorSpaceMath.lstarFromArgb(grey), 0.5f);
    }
}
