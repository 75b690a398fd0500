/*
 * Callbacks that DravaVoWebView's client fires on page finish, on any navigation and on a load
 * error.
 */
package com.dravavo.base;

/**
 * What DravaVoWebView reports of its page.
 */
public interface WebEventListener {
    void onLoaded();

    void onWebClick(String url);

    void onWebError(String url);
}
