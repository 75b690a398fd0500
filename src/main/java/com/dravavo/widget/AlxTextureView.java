/*
 * Sizes a TextureView to the video's aspect ratio: setVideoSize stores the size and requests
 * layout, and onMeasure then shrinks one side so the picture fits the space offered.
 */
package com.dravavo.widget;

import android.content.Context;
import android.view.TextureView;

/**
 * TextureView that keeps the video's aspect ratio inside the space it is given.
 */
public class AlxTextureView extends TextureView {
    private int videoWidth;
    private int videoHeight;

    public AlxTextureView(Context context) {
        super(context);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec's size for EXACTLY and AT_MOST and falls back to the video
        // size only when the spec is UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Until a nonzero size is set, the default measure is kept, which also rules out a
        // division by zero below.
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares the two ratios without division: video 200x100 in 400x400
            // gives 200*400 > 400*100, so the height becomes 400*100/200 = 200 and the width stays
            // 400.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
