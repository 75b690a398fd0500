/*
 * Loads one image url into an ImageView or an ImageViewTarget. with and load build a loader for a
 * single call that holds the context and the url; into takes a snapshot of the url, runs fetch on
 * a shared thread pool, then posts the result through a main-looper Handler, so success and
 * failure always reach the target on the main thread. A failed connection or an undecodable body
 * gives a null bitmap, which fetch logs and into turns into onLoadFailed. Nothing is cached,
 * resized or cancelled, so every into fetches again.
 */
package com.dravavo.glittle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.dravavo.base.AlxLogLevel;
import com.dravavo.internal.ImageViewTarget;
import com.dravavo.util.AlxLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches an image url off the main thread, decodes it with BitmapFactory and delivers the
 * drawable on the main thread.
 */
public class ImageLoader {
    /**
     * Shared by every loader; a cached pool starts a thread for each concurrent fetch and reuses
     * idle ones, so several images load in parallel.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Context context;
    /**
     * Set by load and read once by into; if load was never called, new URL(null) throws inside
     * fetch, which catches it, so the target gets onLoadFailed.
     */
    private String url;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    /**
     * The target only sets the drawable on success; on start and on failure the view keeps
     * whatever image it already had.
     */
    public void into(final ImageView imageView) {
        into(new ImageViewTarget<ImageView, Drawable>(imageView) {
            @Override
            public void onLoadStarted(Drawable placeholder) {
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
            }

            @Override
            public void onResourceReady(Drawable resource) {
                imageView.setImageDrawable(resource);
            }
        });
    }

    /**
     * onLoadStarted comes at once; onResourceReady, or onLoadFailed when the url can't be fetched
     * or decoded, comes later on the main thread.
     */
    public void into(final ImageViewTarget<ImageView, Drawable> target) {
        target.onLoadStarted(null);
        // Copied into a final local so the worker fetches the url this call saw, even if load is
        // called again on the same loader.
        final String imageUrl = url;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Blocking network I/O runs here on the pool thread, off the main thread.
                final Bitmap bitmap = fetch(imageUrl);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            target.onLoadFailed(null);
                        } else {
                            // Building the drawable with the context's resources makes it use the
                            // screen density.
                            target.onResourceReady(new BitmapDrawable(context.getResources(), bitmap));
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null on any exception, and also when BitmapFactory can't decode the bytes, since
     * decodeStream returns null then.
     */
    private static Bitmap fetch(String imageUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                // Runs after try-with-resources has closed the stream, on success and on failure
                // alike, so no connection is left open.
                connection.disconnect();
            }
        } catch (Exception e) {
            AlxLogger.e(AlxLogLevel.ERROR, "ImageLoader", "load " + imageUrl + ": " + e);
            return null;
        }
    }
}
