/*
 * Renders a big-image native ad card. render validates the data with checkData, shows or hides the
 * card, fills the text views and starts loading the icon and the first image in the background,
 * then reports the outcome to the inherited listener. When the main image arrives, setBigPic
 * stores its size, and resizeImage, run from onMeasure, sets the image view height from the
 * measured width, that size and the cap chosen by checkData. Taps on the header, image or source
 * report a click, and the close button reports a close and then calls hide.
 */
package com.dravavo.view.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravavo.R;
import com.dravavo.base.AlxLogLevel;
import com.dravavo.control.nativead.AlxImageImpl;
import com.dravavo.entity.AlxNativeUIData;
import com.dravavo.glittle.ImageLoader;
import com.dravavo.util.AlxLogger;
import com.dravavo.internal.ImageViewTarget;

import java.util.List;

public class AlxNativeBigView extends AlxBaseNativeView implements View.OnClickListener {
    private Context context;
    private ImageView iconView;
    private ImageView imageView;
    private TextView titleView;
    private TextView descView;
    private TextView sourceView;
    /**
     * Cap for the image view height in pixels. checkData sets it to the first image's declared
     * height, but never below 450.
     */
    private int maxImageHeight;
    /**
     * Size of the loaded main drawable. Both stay 0 until setBigPic runs, and while they are 0
     * resizeImage does not size the view.
     */
    private int picWidth, picHeight;
    /**
     * Set once the height has been applied, so later measure passes leave the layout params alone.
     */
    private boolean heightApplied;
    private int errorCode;
    private String errorMessage;
    /**
     * Becomes true after the first render that has a listener, so render success or failure is
     * reported at most once.
     */
    private volatile boolean renderedFlag = false;


    public AlxNativeBigView(Context context) {
        super(context);
        initView(context);
    }


    public AlxNativeBigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AlxNativeBigView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // Inflates the card layout directly into this view with attachToRoot true, so the
        // findViewById lookups below search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.alx_native_express_big, this, true);
        iconView = findViewById(R.id.alx_express_icon);
        titleView = findViewById(R.id.alx_express_title);
        descView = findViewById(R.id.alx_express_desc);
        imageView = findViewById(R.id.alx_express_image);
        sourceView = findViewById(R.id.alx_express_source);

        findViewById(R.id.alx_express_head_layout).setOnClickListener(this);
        findViewById(R.id.alx_express_close).setOnClickListener(this);
        sourceView.setOnClickListener(this);
        imageView.setOnClickListener(this);
        // The card stays hidden until render accepts some data.
        setVisibility(GONE);
    }

    /**
     * Scales the big image height to the measured view width, keeping the picture's aspect ratio.
     */
    private void resizeImage() {
        // The height is applied at most once, although onMeasure can call this many times.
        if (heightApplied) {
            return;
        }
        try {
            int width = getMeasuredWidth();
            // Each early return leaves heightApplied false, so a later measure pass tries again
            // once the view has a width and the drawable size is known.
            if (width < 1) {
                return;
            }
            if (picWidth < 1) {
                return;
            }
            if (picHeight < 1) {
                return;
            }
            // Keeps the picture's aspect ratio at the view width. For example, width 1080 and a
            // 600x400 drawable give 1080 * 400 / 600 = 720.
            int height = (int) (width * picHeight * 1.0f / picWidth);

            // After a successful checkData the cap is at least 450, so this branch applies. With a
            // declared image height of 300 the cap is 450, and the 720 above becomes 450.
            if (maxImageHeight > 100) {
                // cap the height at the allowed maximum
                height = Math.min(height, maxImageHeight);
            }
            heightApplied = true;
            // The cast expects the image view's layout params to be RelativeLayout params. Any
            // exception is caught and logged below, and heightApplied is already true by then.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.height = height;
            imageView.setLayoutParams(layoutParams);
            imageView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeBigView", e.getMessage());

        }
    }

    /**
     * Checks in order the data, the image list, its first entry, that entry's declared width and
     * height (each at least 1) and its URL. The first failure stores code 1112 with a message and
     * returns false. On success it also sets maxImageHeight.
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
            int imgWidth = imageImpl.getWidth();
            int imgHeight = imageImpl.getHeight();
            if (imgWidth < 1 || imgHeight < 1) {
                errorCode = 1112;
                errorMessage = "The width or height of the picture are too small";
                return false;
            }
            String url = imageImpl.getImageUrl();
            if (TextUtils.isEmpty(url)) {
                errorCode = 1112;
                errorMessage = "img url is empty";
                return false;
            }
            // Declared heights under 450 give a cap of 450, and taller ones cap at their own
            // height, so 800 gives 800.
            if (imgHeight < 450) {
                maxImageHeight = 450;
            } else {
                maxImageHeight = imgHeight;
            }
            return true;
        } catch (Exception e) {
            AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeBigView", e.getMessage());
            errorCode = 1112;
            errorMessage = e.getMessage();
            return false;
        }
    }

    private void bindData(AlxNativeUIData data) {
        if (data == null) {
            return;
        }
        try {
            // Title and description are set even when null. The source text is replaced only when
            // non-empty, so otherwise the layout's own text remains.
            titleView.setText(data.title);
            descView.setText(data.desc);
            String source = data.source;
            if (!TextUtils.isEmpty(source)) {
                sourceView.setText(source);
            }
            loadIcon(data);
            loadBigImage(data);
        } catch (Exception e) {
            AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeBigView", e.getMessage());
        }
    }


    /**
     * Loads the first image of the list into a custom target so the drawable's size can be read
     * before display. render has already checked the list and the URL.
     */
    private void loadBigImage(AlxNativeUIData d) {
        if (d == null) {
            return;
        }
        try {
            List<AlxImageImpl> imageList = d.images;
            if (imageList == null || imageList.size() < 1) {
                return;
            }
            AlxImageImpl imageImpl = d.images.get(0);
            if (imageImpl == null) {
                return;
            }
            String url = imageImpl.getImageUrl();
            ImageViewTarget<ImageView, Drawable> viewTarget = new ImageViewTarget<ImageView, Drawable>(imageView) {

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    // A failed main-image load only writes a log line, and the image view keeps
                    // what it showed.
                    AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeBigView", "onLoadFailed: drawable load fail");
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {

                }

                @Override
                public void onResourceReady(Drawable resource) {
                    // setBigPic records the drawable size and shows the drawable. The height
                    // follows on the next measure pass.
                    setBigPic(resource);
                }
            };
            ImageLoader.with(context).load(url).into(viewTarget);
        } catch (Exception e) {
            AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeBigView", e.getMessage());
        }
    }

    /**
     * Loads the icon asynchronously. If the data has no icon entry, nothing is requested and the
     * icon view keeps its layout state.
     */
    private void loadIcon(AlxNativeUIData d) {
        try {
            if (d == null) {
                return;
            }
            AlxImageImpl imageImpl = d.icon;
            if (imageImpl == null) {
                return;
            }
            String iconUrl = imageImpl.getImageUrl();
            ImageViewTarget<ImageView, Drawable> target = new ImageViewTarget<ImageView, Drawable>(iconView) {
                @Override
                public void onLoadStarted(Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeBigView", "onLoadFailed");
                    // A failed icon load hides the icon view.
                    if (iconView != null) {
                        iconView.setVisibility(GONE);
                    }
                }

                @Override
                public void onResourceReady(Drawable resource) {
                    try {
                        if (iconView == null) {
                            return;
                        }
                        // A null drawable hides the icon rather than leaving an empty slot.
                        if (resource != null) {
                            iconView.setVisibility(VISIBLE);
                            iconView.setImageDrawable(resource);
                        } else {
                            iconView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeBigView", e.getMessage());
                    }

                }
            };
            ImageLoader.with(context).load(iconUrl).into(target);
        } catch (Exception e) {
            AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeBigView", e.getMessage());
        }
    }


    /**
     * Uses the drawable's minimum width and height as the picture size for resizeImage. A null
     * drawable leaves both at their previous values.
     */
    private void setBigPic(Drawable resource) {
        if (resource == null) {
            return;
        }
        try {
            picWidth = resource.getMinimumWidth();
            picHeight = resource.getMinimumHeight();

            if (imageView != null) {
                imageView.setImageDrawable(resource);
            }
        } catch (Exception e) {
            AlxLogger.log(AlxLogLevel.ERROR, "AlxNativeBigView", e.getMessage());
        }
    }

    @Override
    public void hide() {

    }


    @Override
    public void render(AlxNativeUIData data) {
        // checkData runs before any callback, so errorCode and errorMessage are current when
        // onRenderFail is called.
        boolean checkResult = checkData(data);
        if (checkResult) {
            setVisibility(VISIBLE);
            bindData(data);
        } else {
            setVisibility(GONE);
        }
        if (listener != null) {
            // Read before the flag is set below, so only the first render with a listener sends
            // onRenderSuccess or onRenderFail.
            boolean renderStatus = renderedFlag;
            if (checkResult) {
                if (!renderStatus) {
                    // render callbacks are only reported for the first render
                    listener.onRenderSuccess(this);
                }
                // An impression is reported on every successful render, not only the first.
                listener.onAdImpression();
            } else {
                if (!renderStatus) {
                    listener.onRenderFail(errorCode, errorMessage);
                }
            }
            // Set only when a listener exists, so a render without a listener does not use up the
            // one-time report.
            renderedFlag = true;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Header, image and source are all wired to this listener in initView, and each counts as
        // an ad click.
        if (id == R.id.alx_express_head_layout
                || id == R.id.alx_express_image
                || id == R.id.alx_express_source) {
            if (listener != null) {
                listener.onAdClick();
            }
        } else if (id == R.id.alx_express_close) {
            if (listener != null) {
                listener.onAdClose();
            }
            hide();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after the superclass has set the measured size, because resizeImage reads
        // getMeasuredWidth.
        resizeImage();
    }
}
