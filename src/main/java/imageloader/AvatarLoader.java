/*
 * Loads an account's round avatar and cover image on a background executor and posts them to a
 * Handler through AvatarCallback. A cached bitmap is used when present; otherwise the image is
 * downloaded and saved under the app's files directory, and the account is rewritten in
 * AccountStore with the saved path. On API 23 and above without storage permission, bundled
 * drawables are returned instead. loadOrCreateUser stores a new account with default images when
 * the email is unknown.
 */
package imageloader;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import com.dalrotra.locationhistory.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import app.locationhistory.Account;

import imageutil.BitmapUtils;

import util.Logger;

import storage.AccountStore;

import task.BackgroundExecutor;

public class AvatarLoader {

    public interface AvatarCallback {
        void onImageLoaded(Account account, Bitmap avatar, Bitmap coverPhoto);
    }

    private final Context context;

    public AvatarLoader(Context context) {
        this.context = context;
    }

    private void loadImageData(Account account, AvatarCallback callback, Handler handler) {
        Logger.d("getImageData() " + account);
        // With no callback, no loading or store update happens at all.
        if (callback == null) {
            return;
        }

        boolean needToUpdate = false;
        // Without the permission, neither cache nor network is used and the stored account is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermission()) {
            Bitmap avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
            Bitmap coverPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_info_cover_6);
            notifyResult(account, avatar, coverPhoto, callback, handler);
            return;
        }

        Bitmap avatar = BitmapUtils.getCached(account.getPhotoPath());
        Pair<String, Bitmap> avatarResult = null;
        if (avatar == null) {
            // The callback in this call receives this fallback bitmap; the download below only
            // changes the stored path.
            avatar = BitmapUtils.loadFallback(account.getPhotoPath());
            try {
                // Saved as <accountId>.png and rounded before saving; needToUpdate is set only if
                // download and save do not throw.
                avatarResult = downloadImage(new URL(account.getPhotoPath()), context.getFilesDir() + "/" + account.getId() + ".png", true);
                needToUpdate = true;
            } catch (IOException e) {
                Logger.e("profile image did not save ", e);
            }
        }

        Bitmap coverPhoto = null;
        Pair<String, Bitmap> coverResult = null;
        // A cover is looked up only when the account has a path; a cache miss leaves coverPhoto
        // null for the callback.
        if (account.getCoverPath() != null) {
            coverPhoto = BitmapUtils.getCached(account.getCoverPath());
            if (coverPhoto == null) {
                try {
                    coverResult = downloadImage(new URL(account.getCoverPath()),
                            context.getFilesDir() + "/cover_" + account.getId() + ".png", false);
                    needToUpdate = true;
                } catch (IOException e) {
                    Logger.e("cover image did not save ", e);
                }
            }
        }

        // Cached and fallback avatars are both rounded here; a null avatar is passed on as null.
        if (avatar != null) {
            avatar = BitmapUtils.toRound(avatar);
        }

        if (needToUpdate) {
            AccountStore accountStore = new AccountStore(context);
            String imageUrl = account.getPhotoPath();
            // Keeps the account's original path when the save returned no path.
            if (avatarResult != null
                && avatarResult.first != null) {
                imageUrl = avatarResult.first;
            }
            String coverUrl = account.getCoverPath();
            if (coverResult != null
                && coverResult.first != null) {
                coverUrl = coverResult.first;
            }
            accountStore.updateAccount(new Account(account.getId(), account.getName(), imageUrl, coverUrl));
        }

        notifyResult(account, avatar, coverPhoto, callback, handler);
    }

    private boolean hasStoragePermission() {
        int result = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs the callback on the handler's thread, so handler must not be null.
     */
    private void notifyResult(final Account account, final Bitmap avatar, final Bitmap coverPhoto, final AvatarCallback callback, final Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onImageLoaded(account, avatar, coverPhoto);
            }
        });
    }

    private Pair<String, Bitmap> downloadImage(URL url, String filePath, boolean isRound) throws IOException {
        Bitmap bitmap;
        // try-with-resources closes the stream before rounding and saving.
        try (InputStream is = url.openConnection().getInputStream()) {
            bitmap = BitmapFactory.decodeStream(is);
        }
        if (isRound) {
            bitmap = BitmapUtils.toRound(bitmap);
        }
        // first is whatever BitmapUtils.save returns for the file; second is the bitmap that was
        // written.
        return new Pair<>(BitmapUtils.save(filePath, bitmap), bitmap);
    }

    public void loadImageByEmail(final String email, final AvatarCallback callback, final Handler handler) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The store lookup also runs on the executor, off the caller's thread.
                Account account = new AccountStore(context).getAccount(email);
                // An email with no stored account is answered with no account and no images.
                if (account == null) {
                    notifyResult(null, null, null, callback, handler);
                    return;
                }
                loadImageData(account, callback, handler);
            }
        });
    }

    public void loadImageInBackground(final Account account, final AvatarCallback callback, final Handler handler) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                loadImageData(account, callback, handler);
            }
        });
    }

    /**
     * Looks up the account on the calling thread and, for a new email, calls the callback
     * synchronously there.
     */
    public void loadOrCreateUser(String email, AvatarCallback callback) {
        AccountStore accountStore = new AccountStore(context);
        Account account = accountStore.getAccount(email);
        if (account == null) {
            int accounts = accountStore.getAccounts().size();
            // With 0 stored accounts the name is "User " with a trailing space; with 3 it is "User
            // 3".
            String displayName = "User " + (accounts > 0 ? accounts : "");
            account = new Account(email, displayName, "", "");
            accountStore.add(account);

            callback.onImageLoaded(
                account,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.profile),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.user_info_cover_6)
            );
        } else {
            // new Handler() binds to the calling thread's Looper, so this path needs a thread that
            // has one.
            loadImageInBackground(account, callback, new Handler());
        }
    }
}
