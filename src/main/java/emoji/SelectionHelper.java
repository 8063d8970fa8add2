package emoji;

import android.text.Selection;
import android.text.Spannable;

/**
 * Puts a selection back on text that was processed.
 */
final class SelectionHelper {

    private SelectionHelper() {
    }

    /** A negative start means there was no selection; a negative end keeps only the cursor. */
    static void restoreSelection(Spannable text, int start, int end) {
        // (3, 7) selects a range, (3, -1) puts the cursor at 3, and a negative start leaves the
        // text alone.
        if (start >= 0 && end >= 0) {
            Selection.setSelection(text, start, end);
        } else if (start >= 0) {
            Selection.setSelection(text, start);
        }
    }
}
