/*
 * Shows one video in a frame that stacks a cover image, a loading spinner and a TextureView, while
 * the decoding runs in the single MediaPlayer held by MediaPlayerManager. A caller sets a url and
 * listener with setVideoSource and then calls play. prepareMediaPlayer releases whichever view
 * owned the shared player, records this view and the url in MediaPlayerManager's static fields,
 * and adds a fresh TextureView whose surface callback makes the manager build and prepare the
 * MediaPlayer. The manager routes MediaPlayer events back to the current view, and those events
 * drive playState through setUIState, which toggles the overlays and starts or stops a 500 ms
 * progress timer. Progress, buffering, errors and release are all reported through the listener.
 */
package com.dravavo.widget.video;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dravavo.R;
import com.dravavo.analytics.ErrorReporter;
import com.dravavo.base.AlxLogLevel;
import com.dravavo.util.AlxLogger;
import com.dravavo.widget.AlxTextureView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * create video player
 */
public class AlxVideoPlayer extends FrameLayout {

    /**
     * Idle state with nothing bound. releaseResources always returns the view here, so a view that
     * finished, failed or was released ends in this state and play() can start it again.
     */
    private static final int CURRENT_STATE_NORMAL = -1;/*初始化状态**/
    /**
     * Set by setVideoSource, or by play() when a url is present: a source is known but no
     * MediaPlayer has been requested yet.
     */
    private static final int CURRENT_STATE_PREPAREING = 0;/*已设置视频源，待播放**/
    /**
     * Set by prepareMediaPlayer while the shared MediaPlayer is being created and prepared; the
     * spinner and the cover both show.
     */
    private static final int CURRENT_STATE_PLAYING = 1;/*正在准备**/

    /**
     * Media is actually playing; this is the only state in which a progress tick reports position.
     */
    private static final int CURRENT_STATE_BUFFERING_PLAYING = 2;/*正在播放*/
    /**
     * Entered on a buffering-start info event; the spinner shows and progress reporting pauses
     * until buffering ends or the first frame renders.
     */
    private static final int CURRENT_STATE_BUFFERING_PAUSE = 3;/*缓冲中*/

    /**
     * Set by handlePause; handleResume restarts playback only from this state.
     */
    private static final int CURRENT_STATE_PAUSE = 4;/*暂停播放状态**/
    /**
     * Both of these are set just before release(), which moves the state on to NORMAL.
     */
    private static final int CURRENT_STATE_AUTO_COMPLETE = 5;/*自动播放结束**/
    private static final int CURRENT_STATE_ERROR = 6;/*错误状态**/

    /**
     * Assigned only inside setUIState, which also updates the overlays for the new value.
     */
    private volatile int playState = CURRENT_STATE_NORMAL;
    /**
     * Last percent sent to onBufferUpdate; -1 means nothing has been sent yet, so the next update
     * starts at 0.
     */
    private volatile int bufferProgress = -1;// 缓冲进度
    /**
     * Volume preference applied in onPrepared: true plays at full volume, false mutes.
     */
    private volatile boolean defaultVoice = true;//默认声音开启
    /**
     * Set by pauseCurrentByUser so that onPrepared does not auto-start a player the user paused
     * while it was still preparing.
     */
    private volatile boolean pauseByuser = false;//用户手动暂停
    /**
     * True from onPrepared until releaseResources. handleResume requires it, so a pause that
     * arrived during preparation is not followed by start() before the player is ready.
     */
    private volatile boolean isPrepared = false;// 播放器是否已准备完成

    private Context context;
    private FrameLayout videoContainer;
    /**
     * Recreated for every playback by setupTextureView; MediaPlayerManager reads it to reattach a
     * kept SurfaceTexture.
     */
    public AlxTextureView textureView;

    private ImageView coverView; //封面
    private ProgressBar progressBar; //播放loading
    /**
     * When false, setUIState and onInfo leave the spinner's visibility alone.
     */
    private boolean progressViewEnable = true;//default true
    private boolean coverViewEnable = true;//default true

    /**
     * Ticks every 500 ms while a schedule is active; null when no timer is running.
     */
    private Timer progressTimer;
    /**
     * Bound to the looper of the thread that built the view, so progress updates posted from the
     * timer thread run on that thread.
     */
    private Handler handler;
    private AlxVideoPlayerListener playerListener;
    private String videoUrl;

    public AlxVideoPlayer(Context context) {
        super(context);
        init(context, null);
    }

    public AlxVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AlxVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inflates the layout and looks up the overlays; the spinner starts hidden and the TextureView
     * is only added on play.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        handler = new Handler(Looper.myLooper());

        View.inflate(context, R.layout.alx_video_player, this);

        videoContainer = findViewById(R.id.alx_video_container);
        coverView = findViewById(R.id.alx_video_cover);

        progressBar = findViewById(R.id.alx_video_progress);
        progressBar.setVisibility(GONE);

    }

    /**
     * Acts on whichever view currently owns the shared MediaPlayer, not on a chosen instance, and
     * does nothing when no view owns it.
     */
    public static void destroyCurrentPlayer() {
        AlxVideoPlayer player = MediaPlayerManager.currentPlayer;
        if (player != null) {
            player.handleDestroy();
        }
    }

    /**
     * The user-pause flag is set before pausing, which keeps a later onPrepared from starting
     * playback.
     */
    public static void pauseCurrentByUser() {
        AlxVideoPlayer player = MediaPlayerManager.currentPlayer;
        if (player != null) {
            player.pauseByuser = true;
            MediaPlayerManager.currentPlayer.handlePause();
        }
    }

    /**
     * Clears the flag and resumes. If the player was paused while still preparing, handleResume
     * does nothing yet, and onPrepared starts playback once preparation finishes.
     */
    public static void resumeCurrentByUser() {
        AlxVideoPlayer player = MediaPlayerManager.currentPlayer;
        if (player != null) {
            player.pauseByuser = false;
            MediaPlayerManager.currentPlayer.handleResume();
        }
    }

    /**
     * Losing focus for good tears down the shared player and the owning view's UI rather than
     * pausing.
     */
    static void onAudioFocusLost() {
        releaseAllVideos();
    }

    /**
     * get Focus when video playing
     * 播放器音频焦点抢占
     */
    private void acquireFocusAndKeepScreen() {
        // Requests transient audio focus with the shared static listener and keeps the screen on.
        // Any exception is reported and logged, and playback goes on without these.
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build()
            );

            ActivityUtil.getActivity(getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            ErrorReporter.report(e);
            AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayer", e.getMessage());
        }

    }

    /**
     * release Focus when video released
     */
    private void releaseFocusAndScreen() {
        // Abandons focus for the same listener object and clears the keep-screen-on flag; failures
        // are reported and then ignored.
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(audioFocusListener);
            ActivityUtil.getActivity(getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            ErrorReporter.report(e);
            AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayer", e.getMessage());
        }

    }

    /**
     * @return 判断是否是当前player，
     * MediaPlayerManager.currentPlayer只会最新的一个
     */
    private boolean isCurrentPlayer() {
        // Identity comparison: only the view last installed by prepareMediaPlayer counts.
        return MediaPlayerManager.currentPlayer != null && MediaPlayerManager.currentPlayer == this;
    }

    /**
     * Runs on the Timer's background thread and only posts work to the handler, so updateProgress
     * and the listener callbacks it triggers run on the handler's thread.
     */
    private class ProgressTask extends TimerTask {
        @Override
        public void run() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                });
            }
        }
    }

    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Any running timer is cancelled first, so at most one ProgressTask schedule exists. The first
     * tick is immediate, then one follows every 500 ms.
     */
    private void startProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        progressTimer = new Timer();
        progressTimer.schedule(new ProgressTask(), 0, 500);
    }

    /**
     * 更新播放进度
     */
    private void updateProgress() {
        try {
            // Ticks are ignored outside active playback, so buffering or pause keeps the timer
            // alive but silent.
            if (playState == CURRENT_STATE_BUFFERING_PLAYING) {
                int currentPosition = MediaPlayerManager.getInstance().getCurrentPosition();
                int duration = MediaPlayerManager.getInstance().getDuration();
                // The manager also returns 0 when it has no MediaPlayer or a query fails. A zero
                // duration stops the timer instead of turning it into a percent.
                if (duration == 0) {
                    cancelProgressTimer();
                    return;
                }
                // Example: a position of 15000 ms out of 60000 ms gives round(25.0) = 25 percent,
                // reported with 15 and 60 seconds.
                int progress = Math.round(currentPosition * 100f / duration);
                updateBufferProgress(progress, currentPosition / 1000, duration / 1000);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * 播放完成，进度达到100%
     */
    private void completeBufferProgress() {
        // Skips when 100 was already sent, so completion does not emit it twice.
        if (bufferProgress == 100) {
            return;
        }
        // On the completion path MediaPlayerManager has already released its MediaPlayer.
        // getDuration then returns 0, and both seconds passed on are 0.
        int duration = MediaPlayerManager.getInstance().getDuration();
        int second = duration / 1000;
        updateBufferProgress(100, second, second);
    }

    /**
     * Emits every whole percent between the last reported value and the new one, so listeners see
     * a gapless sequence even with 500 ms ticks. For example, bufferProgress 10 and progress 13
     * call onBufferUpdate with 11, 12 and 13, all carrying the same seconds. A value past 100
     * stops the loop without updating bufferProgress.
     */
    private void updateBufferProgress(int progress, int currentSecond, int totalSecond) {
        if (progress >= 0) {
            if (progress > bufferProgress) {
                int curProgress;
                for (curProgress = bufferProgress + 1; curProgress <= progress; curProgress++) {
                    if (curProgress > 100) {
                        return;
                    }
                    onBufferUpdate(curProgress, currentSecond, totalSecond);
                }
                bufferProgress = progress;
            }
        }

        // When the whole seconds show the end was reached but the percent rounded below 100, the
        // rest is filled in. Position 30200 of 30500 ms rounds to 99 with 30 of 30 seconds, so 100
        // is also emitted and bufferProgress becomes 100. For media shorter than one second both
        // counts are 0, so the first tick already fills to 100.
        if (progress != 100 && currentSecond == totalSecond) {
            if (bufferProgress <= 100) {
                int val = bufferProgress;
                for (val += 1; val <= 100; val++) {
                    onBufferUpdate(val, currentSecond, totalSecond);
                }
                bufferProgress = 100;
            }
        }
    }

    /**
     * Set TextureView
     */
    private void setupTextureView() {
        // The old view is removed first. Each play gets a new TextureView whose surface-available
        // callback makes MediaPlayerManager create and prepare the MediaPlayer.
        if (textureView != null) {
            videoContainer.removeView(textureView);
        }
        textureView = new AlxTextureView(context);
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        textureView.setSurfaceTextureListener(MediaPlayerManager.getInstance());
        videoContainer.addView(textureView, layoutParam);
    }

    /**
     * properties update on UI thread
     */
    private void setUIState(int state) {
        // Records the state, then shows or hides the overlays and starts or stops the progress
        // timer to match it. An overlay whose switch is off is left untouched.
        AlxLogger.d(AlxLogLevel.MARK,"AlxVideoPlayer","setUIState="+state);
        playState = state;
        switch (state) {
            case CURRENT_STATE_NORMAL:
                if (progressViewEnable) {
                    progressBar.setVisibility(GONE);
                }
                if (coverViewEnable) {
                    coverView.setVisibility(VISIBLE);
                }
                break;
            case CURRENT_STATE_PREPAREING:
                // Resetting to -1 makes the next playback report progress from 0 again.
                bufferProgress = -1;
                if (progressViewEnable) {
                    progressBar.setVisibility(GONE);
                }
                if (coverViewEnable) {
                    coverView.setVisibility(View.VISIBLE);
                    cancelProgressTimer();
                }else{
                    cancelProgressTimer();
                }
                break;
            case CURRENT_STATE_PLAYING:
                bufferProgress = -1;
                if (progressViewEnable) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (coverViewEnable) {
                    coverView.setVisibility(View.VISIBLE);
                    cancelProgressTimer();
                }else{
                    cancelProgressTimer();
                }
                break;
            case CURRENT_STATE_BUFFERING_PLAYING://正在播放，定时更新进度
                // Only starts the timer; the spinner and cover are hidden by onInfo when rendering
                // starts or buffering ends.
                startProgressTimer();
                break;
            case CURRENT_STATE_BUFFERING_PAUSE://缓冲中
                // The timer keeps running here, but updateProgress ignores this state.
                if (progressViewEnable) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                break;
            case CURRENT_STATE_PAUSE://暂停播放状态
                cancelProgressTimer();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                cancelProgressTimer();
                if (progressViewEnable) {
                    progressBar.setVisibility(GONE);
                }
                if (coverViewEnable) {
                    coverView.setVisibility(VISIBLE);
                }
                break;
            case CURRENT_STATE_ERROR:
                cancelProgressTimer();
                // Reset so that a retry reports progress from 0.
                bufferProgress = -1;
                if (progressViewEnable) {
                    progressBar.setVisibility(GONE);
                }
                if (coverViewEnable) {
                    coverView.setVisibility(VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Full teardown for this view: it releases the shared player if this view owns it. It then
     * drops any progress update already posted to the handler, so none arrives after destroy.
     */
    private void handleDestroy() {
        setUIState(CURRENT_STATE_NORMAL);
        release();
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            ErrorReporter.report(e);
            AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayer", "playOnDestroy:error:" + e.getMessage());
        }
    }

    private void handlePause() {
        AlxLogger.d(AlxLogLevel.MARK,"AlxVideoPlayer","playOnPause: " + playState);
        // Nothing is bound yet, so there is nothing to pause.
        if (playState == CURRENT_STATE_NORMAL) {
            return;
        }
        // From PREPAREING, ERROR or AUTO_COMPLETE there is no media to pause, so the shared player
        // and the owning view's UI are torn down instead.
        if (playState == CURRENT_STATE_PREPAREING ||
                playState == CURRENT_STATE_ERROR ||
                playState == CURRENT_STATE_AUTO_COMPLETE) {
            releaseAllVideos();
            return;
        }
        // All other states take this path, including PLAYING while the MediaPlayer is still
        // preparing. The manager only calls pause() if the MediaPlayer reports that it is playing.
        MediaPlayerManager.getInstance().pause();
        setUIState(CURRENT_STATE_PAUSE);
        if (playerListener != null) {
            playerListener.onPause();
        }
    }

    private void handleResume() {
        AlxLogger.d(AlxLogLevel.MARK,"AlxVideoPlayer","playOnResume: " + playState);
        // Resumes only a paused, prepared player. A pause that arrived mid-preparation is instead
        // left for onPrepared to resolve.
        if (playState == CURRENT_STATE_PAUSE && isPrepared) {
            MediaPlayerManager.getInstance().start();
            setUIState(CURRENT_STATE_BUFFERING_PLAYING);
            if (playerListener != null) {
                playerListener.onStart();
            }
        }
    }

    /**
     * 释放其他播放器，将当前player设为播放对象并创建TextureView
     */
    private void prepareMediaPlayer() {
        AlxLogger.d(AlxLogLevel.MARK,"AlxVideoPlayer","prepareMediaPlayer");
        // Runs before setUIState below because releaseResources resets the previous owner,
        // possibly this view, to NORMAL. It also clears surfaceTexture, so the new TextureView's
        // surface triggers a fresh MediaPlayer.
        releaseAllVideos();
        setUIState(CURRENT_STATE_PLAYING);
        AlxVideoPlayer currentVp = MediaPlayerManager.currentPlayer;
        if (currentVp != null) {
            currentVp.release();
        }
        // Set before the TextureView is added: the surface callback and the MediaPlayer events it
        // leads to read these statics.
        MediaPlayerManager.currentPlayer = this;
        MediaPlayerManager.dataSource = videoUrl;
        setupTextureView();
        acquireFocusAndKeepScreen();
    }

    /**
     * Static teardown of the shared MediaPlayer and the owning view's UI. Clearing surfaceTexture
     * lets the next available surface start a new MediaPlayer.
     */
    private static void releaseAllVideos() {
        AlxLogger.i(AlxLogLevel.MARK,"AlxVideoPlayer","releaseAllVideos");
        MediaPlayerManager.getInstance().release();
        if (MediaPlayerManager.currentPlayer != null) {
            MediaPlayerManager.currentPlayer.releaseResources();
        }
        MediaPlayerManager.surfaceTexture = null;
        MediaPlayerManager.currentPlayer = null;
    }

    /**
     * 仅释放UI相关资源
     */
    private void releaseResources() {
        // Releases only this view's UI, timer, audio focus and screen flag; the shared MediaPlayer
        // is left to release() or releaseAllVideos. The state always ends at NORMAL.
        setUIState(CURRENT_STATE_NORMAL);
        cancelProgressTimer();
        bufferProgress = -1;
        isPrepared = false;

        try {
            if (textureView != null) {
                textureView.setSurfaceTextureListener(null);
            }
            // Removes the TextureView together with anything else in the container; a new one is
            // added on the next play.
            videoContainer.removeAllViews();
        } catch (Exception e) {
            ErrorReporter.report(e);
            AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayer", e.getMessage());
        }

        releaseFocusAndScreen();
        // Listeners get onRelease before onCompletion or onError, since those paths call release()
        // first.
        if (playerListener != null) {
            playerListener.onRelease();
        }

    }


    /**
     * MediaPlayer info callBack
     *
     * @param what  信息类型
     * @param extra 附加信息
     */
    protected void onInfo(int what, int extra) {
        // Called through MediaPlayerManager's info listener, and only for the current view.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:{//第一帧开始渲染
                AlxLogger.i(AlxLogLevel.OPEN,"AlxVideoPlayer",  "onInfo——> what：" + what + " 渲染开始"+ "  结束loading");
                if (progressViewEnable) {
                    progressBar.setVisibility(GONE);
                }
                if (coverViewEnable) {
                    coverView.setVisibility(GONE);
                }
                // Moves a preparing or buffering view into active playback; a user pause is kept
                // as it is.
                if(playState == CURRENT_STATE_PLAYING||playState == CURRENT_STATE_BUFFERING_PAUSE){
                    setUIState(CURRENT_STATE_BUFFERING_PLAYING);
                }
                // 通知层，第一帧已渲染
                if(playerListener!=null){
                    playerListener.onRenderingStart();
                }
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: {//缓冲开始
                AlxLogger.i(AlxLogLevel.OPEN,"AlxVideoPlayer",  "onInfo——> what：" + what + " 缓冲开始   展示Loading，请等待...");
                // The progress timer keeps running but stops reporting until buffering ends.
                if (playState != CURRENT_STATE_BUFFERING_PAUSE ) {
                    setUIState(CURRENT_STATE_BUFFERING_PAUSE);
                }
                // 通知层状态
                if(playerListener!=null){
                    playerListener.onBufferingStart();
                }
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:{//缓冲结束
                AlxLogger.i(AlxLogLevel.OPEN,"AlxVideoPlayer",  "onInfo——> what：" + what + " 缓冲结束   结束loading" );
                if (progressViewEnable) {
                    progressBar.setVisibility(GONE);
                }
                // Returns to playing only from buffering, so a pause made during buffering stays
                // in place.
                if (playState == CURRENT_STATE_BUFFERING_PAUSE) {
                    setUIState(CURRENT_STATE_BUFFERING_PLAYING);
                }
                // 通知层状态
                if(playerListener!=null){
                    playerListener.onBufferingEnd();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * MediaPlayer error callBack
     *
     * @param what  错误类型
     * @param extra 错误类型ID
     */
    protected void onPlayError(int what, int extra) {
        // The state goes to ERROR and then, through release(), to NORMAL, so play() can retry with
        // a new MediaPlayer.
        setUIState(CURRENT_STATE_ERROR);
        release();
        if (playerListener != null) {
            playerListener.onError("play error:what=" + what);
        }
    }

    /**
     * MediaPlayer error
     * @param msg extra error msg
     */
    protected void onMediaError(String msg) {
        // Same path for exceptions thrown inside MediaPlayerManager calls such as setDataSource,
        // start or pause.
        setUIState(CURRENT_STATE_ERROR);
        release();
        if (playerListener != null) {
            playerListener.onError("media play error:" + msg);
        }
    }

    /**
     * MediaPlayer video size changed call BACK
     */
    protected void onVideoSizeChanged(int videoWidth, int videoHeight) {
        // textureView is null until the first play.
        if (textureView != null) {
            try {
                textureView.setVideoSize(videoWidth, videoHeight);
            } catch (Exception e) {
                ErrorReporter.report(e);
                AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayer", e.getMessage());
            }
        }
        if (playerListener != null) {
            playerListener.onVideoSizeChanged(videoWidth, videoHeight);
        }
    }

    /**
     * MediaPlayer prepared call BACK
     */
    protected void onPrepared() {
        isPrepared = true;
        // Volume is applied here because setVoice needs the shared MediaPlayer to exist and this
        // view to be current.
        setVoice(defaultVoice);
        // 用户手动暂停时不开始播放
        if(pauseByuser){
            return;
        }
        MediaPlayerManager.getInstance().start();
        setUIState(CURRENT_STATE_BUFFERING_PLAYING);
        if(playerListener!=null){
            playerListener.onStart();
        }
    }

    /**
     * completed listener
     */
    protected void onCompletion() {
        Runtime.getRuntime().gc();
        setUIState(CURRENT_STATE_AUTO_COMPLETE);
        cancelProgressTimer();
        // Must come before release(), because releaseResources resets bufferProgress to -1.
        completeBufferProgress();
        release();
        if (playerListener != null) {
            playerListener.onCompletion();
        }
    }

    /**
     * play progress change listener
     *
     * @param percent       progress value
     * @param currentSecond current second
     * @param totalSecond   total second
     */
    protected void onBufferUpdate(int percent, int currentSecond, int totalSecond) {
        if (playerListener != null) {
            playerListener.onProgressUpdate(percent, currentSecond, totalSecond);
        }
    }

    /**
     * Only the owning view tears down the shared MediaPlayer, so releasing another view does not
     * stop playback elsewhere. UI resources are always released.
     */
    public void release(){
        AlxLogger.i(AlxLogLevel.MARK, "AlxVideoPlayer", "release");
        if (isCurrentPlayer()) {
            MediaPlayerManager.getInstance().release();
            MediaPlayerManager.surfaceTexture = null;
            MediaPlayerManager.currentPlayer = null;
        }
        releaseResources();
    }

    ////////////////////////////////////////////提供对外的API///////////////////////////////////////////////////////////

    /*****
     * out interface
     **/
    public void play() {
        // A released view is back at NORMAL, so a non-empty url moves it to PREPAREING and the
        // branch below builds a new MediaPlayer. With an empty url nothing happens.
        if (playState == CURRENT_STATE_NORMAL && !TextUtils.isEmpty(videoUrl)) {
            setUIState(CURRENT_STATE_PREPAREING);
        }
        int state = playState;
        // PLAYING and the two buffering states are already active, so play() leaves them alone.
        if (state == CURRENT_STATE_PAUSE) {
            handleResume();
        } else if (state == CURRENT_STATE_PREPAREING ||
                state == CURRENT_STATE_AUTO_COMPLETE ||
                state == CURRENT_STATE_ERROR) {
            prepareMediaPlayer();
        }
    }

    /**
     * Only records the url and listener and resets the UI state; playback begins at play().
     */
    public void setVideoSource(String url, AlxVideoPlayerListener listener) {
        videoUrl = url;
        playerListener = listener;
        setUIState(CURRENT_STATE_PREPAREING);
    }

    public ImageView getVideoCoverView() {
        return coverView;
    }

    /**
     * Only the current view changes the volume. defaultVoice follows only when setVolume succeeds,
     * so a call before the MediaPlayer exists changes nothing.
     */
    public void setVoice(boolean voice) {
        AlxVideoPlayer currentVp = MediaPlayerManager.currentPlayer;
        if (currentVp != null && currentVp == this) {
            if (voice) {
                if (MediaPlayerManager.getInstance().setVolume(1f, 1f)) {
                    defaultVoice = true;
                }
            } else {
                if (MediaPlayerManager.getInstance().setVolume(0f, 0f)) {
                    defaultVoice = false;
                }
            }
        }
    }

    /**
     * Stores the preference without touching the player; onPrepared applies it.
     */
    public void setDefaultVoice(boolean voice) {
        defaultVoice = voice;
    }

    public boolean isDefaultVoice() {
        return defaultVoice;
    }

    /**
     * 设置覆盖层开关
     * 默认显示
     * @param isOn
     */
    public void setCoverViewSwitch(boolean isOn) {
        // Turning the switch back on does not show the cover at once; the next state change that
        // shows it does.
        coverViewEnable = isOn;
        if(!coverViewEnable){
            coverView.setVisibility(GONE);
        }
    }

    /**
     * 设置进度条显示
     * 默认显示
     *
     * @param isOn
     */
    public void setProgressViewSwitch(boolean isOn) {
        // As with the cover, turning this back on only takes effect at the next state change that
        // shows the spinner.
        progressViewEnable = isOn;
        if (!progressViewEnable) {
            progressBar.setVisibility(View.GONE);
            try {
                progressBar.clearAnimation();
            } catch (Exception e) {
                ErrorReporter.report(e);
                AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayer", e.getMessage());
            }
        }
    }

    /**
     * Static and shared by all views, so acquiring and abandoning focus pass the same object. It
     * acts on MediaPlayerManager.currentPlayer, not on the view that registered it.
     */
    private static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // A short loss pauses only when media is actually playing, and pauseByuser stays
                // false.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    AlxLogger.i(AlxLogLevel.MARK, "AlxVideoPlayer","onAudioFocusChange()-AUDIOFOCUS_LOSS_TRANSIENT [" + hashCode() + "]");
                    try {
                        MediaPlayerManager manager = MediaPlayerManager.getInstance();
                        if (manager.isPlaying() && MediaPlayerManager.currentPlayer != null) {
                            MediaPlayerManager.currentPlayer.handlePause();
                        }
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                        AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayer", "onAudioFocusChange()-error2:"+e.getMessage());
                    }
                    break;

                // A lasting loss releases everything. Other focus changes, including a gain, fall
                // through without action, so nothing here resumes playback.
                case AudioManager.AUDIOFOCUS_LOSS:
                    AlxLogger.i(AlxLogLevel.MARK, "AlxVideoPlayer","onAudioFocusChange()-AUDIOFOCUS_LOSS [" + hashCode() + "]");
                    try {
                        onAudioFocusLost();
                    } catch (Exception e) {
                        AlxLogger.e(AlxLogLevel.ERROR, "AlxVideoPlayer","onAudioFocusChange()-error1:"+e.getMessage());
                    }
                    break;
            }
        }
    };
}
