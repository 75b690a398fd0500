/*
 * Hosts an HTML ad in a WebView. After construction, setup must be called once: it turns on
 * JavaScript and installs a client that hands page finish, every navigation and load errors to the
 * listener given to setEventListener. loadHtml then supplies the markup, and release stops the
 * view and destroys it, after which the view must not be used. The listener may be null or set
 * later, because each callback reads the field at the moment it fires.
 */
package com.dravavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravavo.base.WebEventListener;

/**
 * Web view for HTML ads: reports the page loading, the links it opens (which are not followed)
 * and its load errors to a WebEventListener.
 */
public class DravaVoWebView extends WebView {
    private WebEventListener eventListener;

    public DravaVoWebView(Context context) {
        super(context);
    }

    public DravaVoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(WebEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * The url forms of the client's methods are overridden: the framework's request forms call them.
     */
    public void setup() {
        // Turned on so ad markup that depends on scripts can run.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (eventListener != null) {
                    eventListener.onLoaded();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (eventListener != null) {
                    eventListener.onWebClick(url);
                }
                // Returning true cancels the navigation, so the WebView never leaves the ad page;
                // the url is only passed to the listener.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (eventListener != null) {
                    eventListener.onWebError(failingUrl);
                }
            }
        });
    }

    public void loadHtml(String html) {
        // Loads the string itself as the page, with no base url and no history url.
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * stopLoading first ends any load still running, then destroy frees the view for good.
     */
    public void release() {
        stopLoading();
        destroy();
    }
}
