/*
 * Shows an HTML native ad inside a custom web view. On its first accepted call, render sizes the
 * web view to the advert height and loads the HTML. The card becomes visible only when the web
 * view reports the page as loaded. Web events drive the listener: each page load sends one
 * impression, and a click inside the page stores the clicked URL on the data before reporting the
 * click. Render success or failure is reported once, and hide resets the load state and releases
 * the web view.
 */
package com.dravavo.view.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravavo.R;
import com.dravavo.analytics.ErrorReporter;
import com.dravavo.base.AlxLogLevel;
import com.dravavo.base.WebEventListener;
import com.dravavo.entity.AlxNativeUIData;
import com.dravavo.widget.DravaVoWebView;
import com.dravavo.util.AlxLogger;
import com.dravavo.internal.DisplayUtils;

public class AlxNativeWebView extends AlxBaseNativeView implements View.OnClickListener {
    private Context context;
    private DravaVoWebView webView;
    private ImageView closeView;
    private volatile boolean renderedFlag = false;
    /**
     * Set after the first accepted render, so later renders neither resize nor reload the page.
     */
    private volatile boolean dataBound = false;
    /**
     * Guards the impression. It is cleared when a load starts or hide runs, and set by the first
     * onLoaded after that.
     */
    private volatile boolean loadingFlag = false;
    private int errorCode;
    private String errorMessage;
    /**
     * The data last loaded, kept so that web clicks can write the clicked URL into it.
     */
    private AlxNativeUIData data;

    public AlxNativeWebView(Context context) {
        super(context);
        initView(context);
    }


    public AlxNativeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AlxNativeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.alx_native_express_web, this, true);
        closeView = findViewById(R.id.alx_express_close);
        webView = findViewById(R.id.alx_express_web);
        dataBound = false;
        setVisibility(GONE);
        closeView.setOnClickListener(this);
        // The event listener is attached before setup runs.
        webView.setEventListener(webListener);
        webView.setup();

    }

    private WebEventListener webListener = new WebEventListener() {
        @Override
        public void onLoaded() {
            // The card is made visible here, after the page has loaded, even when no listener is
            // set.
            setVisibility(VISIBLE);
            if (listener != null) {
                // report the impression only once per page load
                if (!loadingFlag) {
                    loadingFlag = true;
                    listener.onAdImpression();
                }
            }
        }

        @Override
        public void onWebClick(String url) {
            if (data != null) {
                // The clicked URL is written into the data object before onAdClick runs.
                data.clickUrl = url;
            }
            if (listener != null) {
                listener.onAdClick();
            }
        }

        @Override
        public void onWebError(String url) {

        }
    };

    /**
     * Requires non-empty HTML and an advert height of at least 5, so height 4 fails and 5 passes.
     * Each failure stores code 1112 with a message and returns false.
     */
    private boolean checkData(AlxNativeUIData data) {
        try {
            if (data == null) {
                errorCode = 1112;
                errorMessage = "data is empty";
                return false;
            }
            String htmlUrl = data.html;
            if (TextUtils.isEmpty(htmlUrl)) {
                errorCode = 1112;
                errorMessage = "data is empty";
                return false;
            } else {
                int advertHeight = data.height;
                if (advertHeight < 5) {
                    errorCode = 1112;
                    errorMessage = "The width or height of the advert are too small";
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeWebView", e.getMessage());
            errorCode = 1112;
            errorMessage = e.getMessage();
            return false;
        }
    }

    private void loadWeb(AlxNativeUIData data) {
        if (data == null) {
            return;
        }
        this.data = data;
        try {
            // Cleared before loading so that the next onLoaded reports an impression.
            loadingFlag = false;
            webView.loadHtml(data.html);
        } catch (Exception e) {
            AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeWebView", e.getMessage());
        }
    }


    @Override
    public void hide() {
        try {
            loadingFlag = false;
            if (webView != null) {
                webView.release();
            }
        } catch (Exception e) {
            AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeWebView", e.getMessage());
        }

    }


    @Override
    public void render(AlxNativeUIData data) {
        boolean checkResult = checkData(data);
        if (checkResult) {
            // Only the first accepted render resizes and loads. Later calls only reach the
            // callback reporting below.
            if (!dataBound) {
                // size the web view to the advert height
                try {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                    // The height is treated as dp and converted to pixels. A layout error is
                    // logged and reported, but the page is still loaded.
                    layoutParams.height = DisplayUtils.dp2px(context, data.height);
                    webView.setLayoutParams(layoutParams);
                } catch (Exception e) {
                    AlxLogger.log(AlxLogLevel.MARK, "AlxNativeWebView", "renderAd():" + e.getMessage());
                    e.printStackTrace();
                    ErrorReporter.report(e);
                }
                loadWeb(data);
                dataBound = true;
            }
        } else {
            // A failed check hides the card but does not release the web view.
            setVisibility(GONE);
        }
        if (listener != null) {
            boolean renderStatus = renderedFlag;
            // No impression is sent here, because it comes from onLoaded once the page has loaded.
            if (checkResult) {
                if (!renderStatus) {
                    // render callbacks are only reported for the first render
                    listener.onRenderSuccess(this);
                }
            } else {
                if (!renderStatus) {
                    listener.onRenderFail(errorCode, errorMessage);
                }
            }
            // Set only when a listener exists, so the one-time report waits for a render that has
            // one.
            renderedFlag = true;
        }
    }

    public WebView getWebView() {
        return webView;
    }


    @Override
    public void onClick(View v) {
        // Only the close button is wired to this listener. It reports the close without calling
        // hide.
        if (v.getId() == R.id.alx_express_close) {
            if (listener != null) {
                listener.onAdClose();
            }

        }
    }
}
