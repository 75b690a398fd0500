/*
 * Renders a small native ad card with an image, title, description and source. render validates
 * the data, shows or hides the card, binds the text and loads the first image of the list into the
 * icon view, then reports the outcome to the inherited listener. Render success or failure is
 * reported once, and an impression is reported on every successful render. Taps on the header or
 * source report a click, and close reports a close and then calls hide.
 */
package com.dravavo.view.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavo.R;
import com.dravavo.base.AlxLogLevel;
import com.dravavo.control.nativead.AlxImageImpl;
import com.dravavo.entity.AlxNativeUIData;
import com.dravavo.glittle.ImageLoader;
import com.dravavo.util.AlxLogger;

import java.util.List;

public class AlxNativeSmallView extends AlxBaseNativeView implements View.OnClickListener {
    private Context context;
    private ImageView iconView;
    private TextView titleView;
    private TextView descView;
    private TextView sourceView;
    /**
     * Becomes true after the first render that has a listener, which limits onRenderSuccess and
     * onRenderFail to one call.
     */
    private volatile boolean renderedFlag = false;
    private int errorCode;
    private String errorMessage;

    public AlxNativeSmallView(Context context) {
        super(context);
        initView(context);
    }


    public AlxNativeSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AlxNativeSmallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // The layout is inflated into this view itself, so the findViewById calls below search the
        // card layout.
        LayoutInflater.from(context).inflate(R.layout.alx_native_express_small, this, true);
        // This view shows the first entry of the image list, not the data's icon entry.
        iconView = findViewById(R.id.alx_express_small);
        titleView = findViewById(R.id.alx_express_title);
        descView = findViewById(R.id.alx_express_desc);
        sourceView = findViewById(R.id.alx_express_source);

        findViewById(R.id.alx_express_head_layout).setOnClickListener(this);
        findViewById(R.id.alx_express_close).setOnClickListener(this);
        sourceView.setOnClickListener(this);

        // The card stays hidden until render accepts data.
        setVisibility(GONE);
    }

    /**
     * Data, image list, first entry and that entry's URL must all be present, and unlike the big
     * card there is no size check. Each failure stores code 1112 with a message and returns false.
     */
    private boolean checkData(AlxNativeUIData data) {
        try {
            if (data == null) {
                errorCode = 1112;
                errorMessage = "data is empty";
                return false;
            }
            List<AlxImageImpl> imageData = data.images;
            if (imageData == null || imageData.size() < 1) {
                errorCode = 1112;
                errorMessage = "image list is empty";

                return false;
            }
            AlxImageImpl imageImpl = imageData.get(0);
            if (imageImpl == null) {
                errorCode = 1112;
                errorMessage = "image is empty";
                return false;
            }
            String url = imageImpl.getImageUrl();
            if (TextUtils.isEmpty(url)) {
                errorCode = 1112;
                errorMessage = "img url is empty";
                return false;
            }
        } catch (Exception e) {
            AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeSmallView", e.getMessage());
            errorCode = 1112;
            errorMessage = e.getMessage();
            return false;
        }
        // Reached only when every check passed, since the early returns and the catch cover all
        // failures.
        return true;
    }

    private void bindData(AlxNativeUIData data) {
        if (data == null) {
            return;
        }
        try {
            titleView.setText(data.title);
            descView.setText(data.desc);
            String source = data.source;
            // Source is replaced only when non-empty, so otherwise the layout's text remains.
            if (!TextUtils.isEmpty(source)) {
                sourceView.setText(source);
            }
            loadImage(data);
        } catch (Exception e) {
            AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeSmallView", e.getMessage());
        }
    }

    private void loadImage(AlxNativeUIData data) {
        if (data == null) {
            return;
        }
        try {
            List<AlxImageImpl> imageList = data.images;
            if (imageList == null || imageList.size() < 1) {
                return;
            }
            AlxImageImpl imageImpl = data.images.get(0);
            if (imageImpl == null) {
                return;
            }
            String url = imageImpl.getImageUrl();
            // Hands the URL straight to the image loader, which fills the view asynchronously.
            ImageLoader.with(context)
                    .load(url)
                    .into(iconView);
        } catch (Exception e) {
            AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeSmallView", e.getMessage());
        }

    }

    @Override
    public void hide() {

    }


    @Override
    public void render(AlxNativeUIData data) {
        boolean checkResult = checkData(data);
        if (checkResult) {
            setVisibility(View.VISIBLE);
            bindData(data);
        } else {
            setVisibility(View.GONE);
        }
        if (listener != null) {
            // Read before the flag is set below, so only the first render with a listener reports
            // success or failure.
            boolean renderStatus = renderedFlag;
            if (checkResult) {
                if (!renderStatus) {
                    // render callbacks are only reported for the first render
                    listener.onRenderSuccess(this);
                }
                // Reported on every successful render, not only the first.
                listener.onAdImpression();
            } else {
                if (!renderStatus) {
                    listener.onRenderFail(errorCode, errorMessage);
                }
            }
            // Set only when a listener exists, so a render without one leaves the first report
            // pending.
            renderedFlag = true;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.alx_express_head_layout
                || id == R.id.alx_express_image
                || id == R.id.alx_express_source) {
            // Header and source taps reach this branch and report an ad click.
            if (listener != null) {
                listener.onAdClick();
            }
        } else if (id == R.id.alx_express_close) {
            if (listener != null) {
                listener.onAdClose();
            }
            // hide runs after the listener has been told of the close.
            hide();
        }
    }
}
