package imageutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.LruCache;

import java.io.FileOutputStream;
import java.io.IOException;

import util.Logger;

/**
 * Account images: a memory cache keyed by path, the saved files, and the round avatar.
 */
public final class BitmapUtils {

    /**
     * sizeOf is not overridden, so the limit is 16 bitmaps, whatever their byte size.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(16);

    private BitmapUtils() {
    }

    /** The image kept in memory for this path, or null. */
    public static Bitmap getCached(String path) {
        return path == null ? null : CACHE.get(path);
    }

    /** The image saved at this path, or null when there is none. */
    public static Bitmap loadFallback(String path) {
        // A null path or an undecodable file gives null, and nothing is cached.
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            CACHE.put(path, bitmap);
        }
        return bitmap;
    }

    /** Writes the image as PNG and returns its path, or null when it could not be written. */
    public static String save(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // Cached under the path, so getCached returns it without decoding the file.
            CACHE.put(path, bitmap);
            return path;
        } catch (IOException e) {
            Logger.error("image not saved " + path, e);
            return null;
        }
    }

    /** The largest centred circle of the image, transparent outside it. */
    public static Bitmap toRound(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        Canvas canvas = new Canvas(round);
        // Shifts the centred square onto the new bitmap. Example: 200x100 shifts x by -50, and the
        // circle at (100, 50) with radius 50 fills the 100x100 output.
        canvas.translate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, size / 2f, paint);
        return round;
    }
}
