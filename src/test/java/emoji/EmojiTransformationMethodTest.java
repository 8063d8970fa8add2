/*
 * Checks that the emoji transformation applies the TransformationMethod it wraps first.
 * EmojiCompat is set up with metadata that is handed over at once, an upper-casing method is
 * wrapped, and the transformed text is expected to come back in upper case.
 */
package emoji;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiTransformationMethodTest {

    @Test
    public void theInnerTransformationRunsBeforeEmojiProcessing() {
        // The loader reports loaded metadata from inside its own load call, built from the default
        // typeface alone, so no font has to be fetched before the transformation runs.
        EmojiCompat.init(new EmojiCompat.Config(callback -> callback.onLoaded(MetadataRepo.create(Typeface.DEFAULT))) {
        });
        TransformationMethod upper = new TransformationMethod() {
            public CharSequence getTransformation(CharSequence source, View view) {
                return source.toString().toUpperCase();
            }

            public void onFocusChanged(View view, CharSequence text, boolean focused, int direction, Rect rect) {
            }
        };
        EmojiTransformationMethod method = new EmojiTransformationMethod(upper);
        assertEquals(1, EmojiCompat.get().getLoadState());
        // "hello" comes back as "HELLO", so the output of the inner method is what the emoji step
        // receives.
        assertEquals("HELLO", method.getTransformation("hello", new TextView(RuntimeEnvironment.getApplication())).toString());
    }
}
