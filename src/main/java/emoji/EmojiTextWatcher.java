package emoji;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Handles every edit of one EditText. Edits that shrink the text are ignored, and other edits are
 * processed when getLoadState() returns 1 (loaded).
 */
final class EmojiTextWatcher implements TextWatcher {
    private final EditText editText;
    private final boolean fallbackEnabled;
    /**
     * With these defaults there is no limit on how many emoji are processed.
     */
    private int maxEmojiCount = Integer.MAX_VALUE;
    private int minEmojiCount = 0;
    private boolean enabled;
    private EmojiCompat.InitCallback spanWatcher;

    EmojiTextWatcher(EditText editText, boolean fallbackEnabled) {
        this.editText = editText;
        this.fallbackEnabled = fallbackEnabled;
        this.enabled = true;
    }

    /**
     * Created once and reused, so every call to registerInitCallback gets the same callback instance.
     */
    private EmojiCompat.InitCallback getInitCallback() {
        if (this.spanWatcher == null) {
            this.spanWatcher = new EditTextInitCallback(this.editText);
        }

        return this.spanWatcher;
    }

    // Re-processes the whole text once loading is done and keeps the selection in place
    static void updateEmojis(EditText editText, int metaState) {
        // Does nothing if the EditText is null, which happens when the weak reference was cleared,
        // or if it is detached.
        if (metaState == 1 && editText != null && editText.isAttachedToWindow()) {
            Editable editable = editText.getEditableText();
            // The selection is read before processing so it can be restored afterwards.
            int selStart = Selection.getSelectionStart(editable);
            int selEnd = Selection.getSelectionEnd(editable);
            EmojiCompat.get().process(editable);
            SelectionHelper.restoreSelection(editable, selStart, selEnd);
        }
    }

    private boolean shouldSkip() {
        // Parsed as !enabled || (!fallbackEnabled && !isConfigured()). With the fallback enabled,
        // an unconfigured EmojiCompat does not cause a skip.
        return !this.enabled || !this.fallbackEnabled && !EmojiCompat.isConfigured();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    public void setEnabled(boolean enabled) {
        // Acts only on an actual change. Re-enabling reprocesses the whole text, but updateEmojis
        // does that only when getLoadState() returns 1.
        if (this.enabled != enabled) {
            if (this.spanWatcher != null) {
                EmojiCompat.get().unregisterInitCallback(this.spanWatcher);
            }

            this.enabled = enabled;
            if (enabled) {
                updateEmojis(this.editText, EmojiCompat.get().getLoadState());
            }
        }

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Nothing runs inside the layout editor preview.
        if (!this.editText.isInEditMode()) {
            if (!this.shouldSkip()) {
                // Deletions, where more characters are removed than added, are not processed.
                if (before <= count) {
                    if (charSequence instanceof Spannable) {
                        // state 1: process the changed range now; states 0 and 3: wait for initialization
                        int state = EmojiCompat.get().getLoadState();
                        if (state != 0) {
                            if (state != 1) {
                                if (state != 3) {
                                    return;
                                }
                            } else {
                                EmojiCompat.get().process((Spannable)charSequence, start, start + count, this.maxEmojiCount, this.minEmojiCount);
                                return;
                            }
                        }

                        EmojiCompat.get().registerInitCallback(this.getInitCallback());
                    }
                }
            }
        }
    }

    private static class EditTextInitCallback extends EmojiCompat.InitCallback {
        private final Reference<EditText> editTextRef;

        EditTextInitCallback(EditText editText) {
            // Held weakly so that a pending callback does not keep the EditText alive.
            this.editTextRef = new WeakReference<>(editText);
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            // Passes 1 so that the check in updateEmojis succeeds.
            EmojiTextWatcher.updateEmojis(this.editTextRef.get(), 1);
        }
    }
}
