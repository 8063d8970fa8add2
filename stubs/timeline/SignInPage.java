/*
 * Stand-in for the Google sign-in page, which cannot be reached here (and which Robolectric's
 * WebView would not run): it plays the page's part in the app's login web view, setting the
 * session cookie that the timeline server stand-in asks for and finishing on the page whose URL
 * ends in "pli=1", as a successful sign-in does.
 */
package timeline;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.UUID;

public final class SignInPage {

    private SignInPage() {
    }

    public static void signIn(WebView view) {
        CookieManager.getInstance().setCookie("https://accounts.google.com/",
                TimelineServer.SESSION_COOKIE + "=" + UUID.randomUUID());
        view.getWebViewClient().onPageFinished(view, "https://accounts.google.com/ServiceLogin?pli=1");
    }
}
