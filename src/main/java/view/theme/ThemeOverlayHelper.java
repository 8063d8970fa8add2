/*
 * Wraps a view's context in a ContextThemeWrapper for the style named by materialThemeOverlay,
 * then layers on any theme set through the theme attributes. createThemedContext resolves the
 * overlay first and returns the original context when there is none, or when that context is
 * already a wrapper with the same theme.
 */
package view.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;

import androidx.appcompat.view.ContextThemeWrapper;

public class ThemeOverlayHelper {
	private static final int[] themeAttrs = new int[] {
		android.R.attr.theme,
		R.attr.theme
	};
	private static final int[] styleAttrs = new int[] {
		R.attr.materialThemeOverlay
	};

	private static int resolveThemeOverlay(Context context, AttributeSet attrs) {
		TypedArray t = context.obtainStyledAttributes(attrs, themeAttrs);
		// The platform theme attribute wins over the library one; 0 from both means no theme, and
		// the caller then applies nothing.
		int themeAttr = t.getResourceId(0, 0);
		int appTheme = t.getResourceId(1, 0);
		// recycle returns the TypedArray for reuse, so it must come after both values are read.
		t.recycle();
		if (themeAttr != 0) {
			return themeAttr;
		}
		return appTheme;
	}

	private static int resolveStyleResourceId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// defStyleAttr and defStyleRes let the overlay come from a default style when the XML
		// attributes do not set it.
		TypedArray t = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
		int styleResId = t.getResourceId(0, 0);
		t.recycle();
		return styleResId;
	}

	public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		int styleResId = resolveStyleResourceId(context, attrs, defStyleAttr, defStyleRes);

		boolean alreadyThemed = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == styleResId;
		if (styleResId == 0 || alreadyThemed) {
			return context;
		}

		Context themedContext = new ContextThemeWrapper(context, styleResId);
		// Theme attributes are read from the original context, not from the new wrapper.
		int themeOverlay = resolveThemeOverlay(context, attrs);
		if (themeOverlay != 0) {
			// With force set to true, values in the theme style replace those already set by the
			// overlay.
			themedContext.getTheme().applyStyle(themeOverlay, true);
		}

		return themedContext;
	}
}
