/*
 * Wraps another TransformationMethod so displayed text gets emoji processing on top of whatever
 * the wrapped method produces, while focus changes pass straight through to it.
 */
package emoji;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

class EmojiTransformationMethod implements TransformationMethod {
    /**
     * May be null; both methods then act as if there were no wrapped transformation, and the
     * source text itself is processed.
     */
    private final TransformationMethod wrapped;

    EmojiTransformationMethod(TransformationMethod source) {
        this.wrapped = source;
    }

    public TransformationMethod getWrapped() {
        return this.wrapped;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // In a layout editor preview the text is returned unchanged, skipping even the wrapped
        // transformation.
        if (view.isInEditMode()) {
            return source;
        } else {
            source = this.wrapped != null ? this.wrapped.getTransformation(source, view) : source;
            // The wrapped transformation runs first. Emoji processing applies to its result, and
            // only when that result is non-null and getLoadState() returns 1.
            return source != null && EmojiCompat.get().getLoadState() == 1 ? EmojiCompat.get().process(source) : source;
        }
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        if (this.wrapped != null) {
            this.wrapped.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }

    }
}
