/*
 * Playback callbacks from AlxVideoPlayer; the tests show progress as a percent from 0 to 100 with
 * whole elapsed and total seconds, and size changes in video pixels.
 */
package com.dravavo.widget.video;

/**
 * Implemented by the app to hear what an AlxVideoPlayer does.
 */
public interface AlxVideoPlayerListener {
    void onStart();

    void onPause();

    void onRelease();

    void onRenderingStart();

    void onBufferingStart();

    void onBufferingEnd();

    void onError(String msg);

    void onVideoSizeChanged(int width, int height);

    void onCompletion();

    void onProgressUpdate(int percent, int currentSecond, int totalSecond);
}
