/*
 * Starts the map activity against a local timeline server, draws the laid-out window and any
 * showing dialog into one bitmap, prints every visible text and saves the bitmap as a PNG. The
 * qualifiers fix the screen size the window is laid out at. Native graphics mode makes the drawing
 * produce real pixels.
 */
package start;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.dalrotra.locationhistory.main.LocationHistoryMapActivity;
import timeline.TimelineServer;

/**
 * The app's start under Robolectric, its host here: the timeline stand-in comes up on 127.0.0.1,
 * the launcher activity starts, its texts are printed and a screenshot is written to the path in
 * -Dstart.png (target/start.png by default). Run by the README's start command, not by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        TimelineServer server = new TimelineServer(Paths.get("stubs/timeline/points.csv"));
        // The preference is set before the activity is built, so start-up already sees the
        // server's address.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_timeline_host", server.url()).commit();
        Activity activity = Robolectric.buildActivity(LocationHistoryMapActivity.class).setup().get();
        // Runs the tasks queued on the main thread during start-up, so the window is drawn only
        // after them.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view. A window laid out at zero width or height would
        // make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Paints the colour over the activity's drawing, then shifts the canvas so the
            // dialog's window lands centred on it.
            canvas.drawColor(0x66000000);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            printTexts(window);
        }
        String path = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
        server.stop();
    }

    /**
     * Walks the view tree depth first, in child order. An invisible or gone view is skipped along
     * with all its children. TextViews, buttons included, print only when their text is not empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
