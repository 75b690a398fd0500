/*
 * Callbacks a native ad view fires for its render result, impression, tap and close; a render
 * failure carries a numeric code and a message.
 */
package com.dravavo.view.nativead;

import android.view.View;

/**
 * Implemented by the app to hear what a native ad view does.
 */
public interface NativeEventListener {
    void onRenderSuccess(View view);

    void onRenderFail(int code, String msg);

    void onAdImpression();

    void onAdClick();

    void onAdClose();
}
