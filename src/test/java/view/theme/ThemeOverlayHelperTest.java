/*
 * Checks that ThemeOverlayHelper wraps a context in the overlay that belongs to a widget style. It
 * also checks that the android:theme from the attributes is applied, and that an already wrapped
 * context is left as it is.
 */
package view.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlayHelperTest {

    @Test
    public void wrapsTheContextInTheStyleAndAppliesTheOverlay() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(com.dalrotra.locationhistory.R.style.AppTheme);
        // The android:theme attribute asks for a dark AppCompat overlay on top of the style's own
        // overlay.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.AppCompat.Dark").build();
        Context themed = ThemeOverlayHelper.createThemedContext(context, attrs, 0,
                com.google.android.material.R.style.Widget_MaterialComponents_BottomAppBar_Colored);

        // The wrapper's theme id is the overlay tied to the colored bottom app bar style, not the
        // app theme.
        assertEquals(com.google.android.material.R.style.ThemeOverlay_MaterialComponents_BottomAppBar_Primary,
                ((ContextThemeWrapper) themed).getThemeResId());
        TypedValue dark = new TypedValue();
        themed.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, dark, true);
        // isLightTheme resolves to false, so the dark overlay from the attributes was applied as
        // well.
        assertEquals(0, dark.data);
        // Passing the result back in returns the same object, so a second call adds no further
        // wrapper.
        assertSame(themed, ThemeOverlayHelper.createThemedContext(themed, null, 0,
                com.google.android.material.R.style.Widget_MaterialComponents_BottomAppBar_Colored));
    }
}
