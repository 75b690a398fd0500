/*
 * Holds the one MediaPlayer shared by every AlxVideoPlayer, as a holder-class singleton, and
 * forwards its events to whichever view is stored in the static currentPlayer field. The view sets
 * currentPlayer and dataSource, then registers this object as its TextureView's surface listener.
 * The first available surface is kept in surfaceTexture and triggers initMediaPlayer, which
 * prepares asynchronously. Prepared, info, size, error and completion events then go to
 * currentPlayer, while the view calls start, pause, setVolume and the position queries. release()
 * frees the MediaPlayer and surface but leaves currentPlayer for callers to clear.
 */
package com.dravavo.widget.video;

import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.dravavo.analytics.ErrorReporter;
import com.dravavo.base.AlxLogLevel;
import com.dravavo.util.AlxLogger;

public class MediaPlayerManager implements MediaPlayer.OnErrorListener
        , MediaPlayer.OnCompletionListener
        , MediaPlayer.OnInfoListener
        , MediaPlayer.OnPreparedListener
        , MediaPlayer.OnVideoSizeChangedListener
        , MediaPlayer.OnSeekCompleteListener
        , MediaPlayer.OnBufferingUpdateListener
        , TextureView.SurfaceTextureListener {


    private MediaPlayerManager() {

    }

    /**
     * Class initialization builds the instance on the first getInstance call, and the JVM makes
     * that initialization thread-safe.
     */
    private static class SingletonHolder {
        private static MediaPlayerManager instance = new MediaPlayerManager();
    }

    public static MediaPlayerManager getInstance() {
        return MediaPlayerManager.SingletonHolder.instance;
    }

    private MediaPlayer mediaPlayer;
    private Surface surface;
    /**
     * Shared with AlxVideoPlayer: a null value means the next available surface creates a new
     * MediaPlayer.
     */
    public static SurfaceTexture surfaceTexture;
    public static AlxVideoPlayer currentPlayer;//当前player
    public static String dataSource;


    private void initMediaPlayer() {
        try {
            AlxLogger.d(AlxLogLevel.MARK, "AlxVideoPlayerManager","initMedia:"+dataSource);
            // Any previous MediaPlayer is released first, so only one exists at a time.
            release();

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
            mediaPlayer.setLooping(false);
            mediaPlayer.setScreenOnWhilePlaying(true);
            //监听对象
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);

            mediaPlayer.setDataSource(dataSource);
            // Returns at once; onPrepared arrives later and starts playback through the view.
            mediaPlayer.prepareAsync();
            // Wraps the SurfaceTexture stored from the TextureView and attaches it as the video
            // output.
            surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);

        } catch (Throwable e) {
            ErrorReporter.report(e);
            AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayerManager", "initMedia-error:" + e.getMessage());
            onMediaError(e.getMessage());
        }
    }

    /**
     * Milliseconds, or 0 when there is no MediaPlayer or the query throws.
     */
    public int getCurrentPosition() {
        if (mediaPlayer == null) {
            return 0;
        }
        int value = 0;
        try {
            value = mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            ErrorReporter.report(e);
            AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayerManager","getCurrentDuration():" + e.getMessage());
        }
        return value;
    }

    /**
     * Returns 0 in the same cases, and a zero here makes AlxVideoPlayer stop its progress timer.
     */
    public int getDuration() {
        if (mediaPlayer == null) {
            return 0;
        }
        int value = 0;
        try {
            value = mediaPlayer.getDuration();
        } catch (Exception e) {
            ErrorReporter.report(e);
            AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayerManager","getDuration():" + e.getMessage());
        }
        return value;
    }
    ////////////////////////////////////////////////////////////

    /**
     * Media error info
     * @param msg error info
     */
    protected void onMediaError(String msg) {
        // Does nothing when no view is current.
        AlxVideoPlayer currentVp = MediaPlayerManager.currentPlayer;
        if (currentVp != null) {
            currentVp.onMediaError(msg);
        }
    }

    public boolean isPlaying() {
        boolean value = false;
        try {
            value = mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Exception e) {
            ErrorReporter.report(e);
            AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayerManager","isPlaying():" + e.getMessage());
        }
        return value;
    }

    /**
     * False means nothing changed: either no MediaPlayer exists yet or setVolume threw.
     * AlxVideoPlayer then keeps its stored preference.
     */
    public boolean setVolume(float left, float right) {
        if (mediaPlayer == null) return false;
        boolean isSuccess = true;
        try {
            mediaPlayer.setVolume(left, right);
        } catch (Exception e) {
            ErrorReporter.report(e);
            isSuccess = false;
            AlxLogger.e(AlxLogLevel.ERROR,"AlxVideoPlayerManager",  e.getMessage());
        }
        return isSuccess;
    }

    public void pause() {
        AlxLogger.d(AlxLogLevel.MARK, "AlxVideoPlayerManager", "pause");
        if (mediaPlayer != null) {
            try {
                // Pauses only while playing, so a call during preparation leaves the MediaPlayer
                // as it is.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
                AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayerManager",e.getMessage());
                onMediaError(e.getMessage());
            }
        }
    }

    public void start() {
        AlxLogger.d(AlxLogLevel.MARK,"AlxVideoPlayerManager", "start");
        if (mediaPlayer == null) {
            return;
        }
        try {
            // An exception here ends in the current view's error path.
            mediaPlayer.start();
        } catch (Exception e) {
            ErrorReporter.report(e);
            AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayerManager",e.getMessage());
            onMediaError(e.getMessage());
        }
    }

    /**
     * Each step has its own try, so one failure does not stop the others from running. A second
     * call finds mediaPlayer null and does nothing. currentPlayer is not touched here.
     */
    public void release() {
        if (mediaPlayer != null) {
            try {
                // Output is detached before the player itself is released.
                mediaPlayer.setSurface(null);
            }catch (Exception e){
                ErrorReporter.report(e);
                AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayerManager","release()-error1:"+e.getMessage());
            }
            try {

                mediaPlayer.release();
            } catch (Exception e) {
                ErrorReporter.report(e);
                AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayerManager","release()-error2:"+e.getMessage());
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            surfaceTexture = null;
            mediaPlayer = null;
        }

    }

    //************************************************************

    /**
     * @see android.media.MediaPlayer.OnCompletionListener
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        AlxLogger.d(AlxLogLevel.OPEN,"AlxVideoPlayerManager",  "onCompletion");
        // The MediaPlayer is released before the view is told, so position and duration queries
        // made from the view's onCompletion return 0.
        release();
        AlxVideoPlayer currentVp = MediaPlayerManager.currentPlayer;
        if (currentVp != null) {
            currentVp.onCompletion();
        }
    }

    /**
     * @see android.media.MediaPlayer.OnBufferingUpdateListener
     */

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * @see android.media.MediaPlayer.OnSeekCompleteListener
     */

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    /**
     * @see android.media.MediaPlayer.OnErrorListener
     */

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayerManager", "onError:what=" + what + ";extra=" + extra);
        AlxVideoPlayer currentVp = MediaPlayerManager.currentPlayer;
        if (currentVp != null) {
            currentVp.onPlayError(what, extra);
        }
        // Returning true marks the error as handled, so the MediaPlayer does not follow it with
        // onCompletion; the view is released by onPlayError instead.
        return true;
    }

    /**
     * @see android.media.MediaPlayer.OnInfoListener
     * @see AlxVideoPlayerListener
     */

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        AlxLogger.d(AlxLogLevel.OPEN, "AlxVideoPlayerManager","onInfo:what=" + what + ";extra=" + extra);
        AlxVideoPlayer currentVp = MediaPlayerManager.currentPlayer;
        if (currentVp != null) {
            currentVp.onInfo(what, extra);
        }
        return false;
    }

    /**
     * @see android.media.MediaPlayer.OnVideoSizeChangedListener
     * @see AlxVideoPlayerListener
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        AlxLogger.d(AlxLogLevel.MARK,"AlxVideoPlayerManager", "onVideoSizeChanged:width=" + width + ";height=" + height);
        AlxVideoPlayer currentVp = MediaPlayerManager.currentPlayer;
        if (currentVp != null) {
            currentVp.onVideoSizeChanged(width, height);
        }
    }

    /**
     * @see android.media.MediaPlayer.OnPreparedListener
     * @see AlxVideoPlayerListener
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        AlxLogger.d(AlxLogLevel.OPEN, "AlxVideoPlayerManager", "onPrepared");
        AlxVideoPlayer currentVp = MediaPlayerManager.currentPlayer;
        if (currentVp != null) {
            currentVp.onPrepared();
        }
    }

    /**
     * @see TextureView.SurfaceTextureListener
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        AlxLogger.d(AlxLogLevel.MARK,"AlxVideoPlayerManager", "onSurfaceTextureAvailable");

        // First surface for a playback: it is stored and the MediaPlayer is built to draw into it.
        if (surfaceTexture == null) {
            surfaceTexture = surface;
            //init MediaPlayer
            initMediaPlayer();
        } else {
            // A surface already exists, so the stored SurfaceTexture is put back on the current
            // view's TextureView and rendering continues into the same texture.
            try {
                if (MediaPlayerManager.currentPlayer != null) {
                    if (MediaPlayerManager.currentPlayer.textureView != null) {
                        MediaPlayerManager.currentPlayer.textureView.setSurfaceTexture(surfaceTexture);
                    }
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
                AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayerManager", e.getMessage());
            }

        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        AlxLogger.d(AlxLogLevel.MARK,"AlxVideoPlayerManager", "onSurfaceTextureSizeChanged:" + width + ";" + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        AlxLogger.d(AlxLogLevel.MARK, "AlxVideoPlayerManager", "onSurfaceTextureDestroyed");
        // Returning false tells the TextureView not to release the SurfaceTexture itself;
        // release() only drops this class's reference.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
