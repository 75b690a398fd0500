/*
 * Base callback type for ImageLoader: it keeps the view the image is for and receives load start,
 * failure and a ready resource of type Z, the last two on the main thread.
 */
package com.dravavo.internal;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Receives what ImageLoader loads for a view.
 */
public abstract class ImageViewTarget<V extends View, Z> {
    protected final V view;

    public ImageViewTarget(V view) {
        this.view = view;
    }

    public abstract void onLoadStarted(Drawable placeholder);

    public abstract void onLoadFailed(Drawable errorDrawable);

    public abstract void onResourceReady(Z resource);
}
