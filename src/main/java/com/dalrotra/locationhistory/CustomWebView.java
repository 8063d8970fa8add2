/*
 * Shows a sign-in page in a WebView and reports the outcome to an optional listener. startLogin
 * turns on JavaScript, exposes a bridge that only logs HTML passed to it by page scripts, installs
 * the client, and loads the sign-in URL. The client reports every load error, and it hides the
 * view on those errors. It also checks each finished page whose URL contains "pli" and reports
 * success or error code 0 from that URL's last character. The listener field is read each time a
 * callback fires, so it can be set before or after startLogin.
 */
package com.dalrotra.locationhistory;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import util.Logger;

public class CustomWebView extends WebView {

    /**
     * Optional; each callback checks for null and skips the report, so the view works with no
     * listener set.
     */
    private AuthCodeListener authCodeListener;

    public CustomWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Registered under the name "HTMLOUT", so page scripts can call HTMLOUT.processHTML(...); the
     * method only writes the text to the debug log.
     */
    class JsBridge {

        @JavascriptInterface
        public void processHTML(String html) {
            Logger.debug(html);
        }
    }

    class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only logs the URL, then returns the default answer, so navigation stays inside this
            // view as usual.
            Logger.warn(getClass(), url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.warn(getClass(), " " + errorCode + " " + description);
            // Passes the WebView error code through unchanged, then hides the view so the failed
            // page is no longer shown.
            if (authCodeListener != null) authCodeListener.onAuthCodeError(errorCode);
            setVisibility(GONE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            Logger.debug("onReceivedLoginRequest() " + args + " " + realm + " " + account);
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.debug("onPageFinished() " + url);
            // The check is case-sensitive and matches "pli" anywhere in the URL, including host,
            // path or query. Character.getNumericValue turns a final "1" into 1, while a final "0"
            // gives 0 and most non-digits give -1.
            if (url != null && url.contains("pli")) {
                // the last character of the url tells whether the login succeeded
                int index = Character.getNumericValue(url.charAt(url.length() - 1));
                // A final "1" counts as success and hides the view; any other last character
                // reports error code 0 and leaves the view shown.
                if (index == 1) {
                    if (authCodeListener != null) authCodeListener.onAuthCodeLoaded();
                    setVisibility(GONE);
                } else {
                    if (authCodeListener != null) authCodeListener.onAuthCodeError(0);
                }
            }
            super.onPageFinished(view, url);
        }
    }

    /**
     * JavaScript and the bridge are set up before the page loads so its scripts can reach HTMLOUT,
     * and the client is installed before loadUrl so the first page's callbacks already reach
     * WebClient.
     */
    public void startLogin() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsBridge(), "HTMLOUT");
        setWebViewClient(new WebClient());
        loadUrl("https://accounts.google.com/ServiceLogin");
    }

    public void setOnAuthCodeLoadListener(AuthCodeListener authCodeListener) {
        this.authCodeListener = authCodeListener;
    }

    /**
     * onAuthCodeLoaded fires once per successful finished page; onAuthCodeError gets either a
     * WebView error code or 0 for a failed sign-in result.
     */
    public interface AuthCodeListener {
        void onAuthCodeLoaded();
        void onAuthCodeError(int errorCode);
    }
}
