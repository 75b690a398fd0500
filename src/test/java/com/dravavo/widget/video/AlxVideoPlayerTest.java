/*
 * Robolectric tests for AlxVideoPlayer and the process-wide current player kept in
 * MediaPlayerManager. Playback runs on ShadowMediaPlayer: a create listener captures each new
 * MediaPlayer and its shadow, addMedia registers a clip with a duration and a prepare delay for
 * the one URL, and play starts the player and then hands its texture a surface, because the test
 * window makes none. idle moves the paused main looper's clock, while awaitProgress also sleeps in
 * real time, because the progress timer runs on its own thread. tearDown destroys whatever player
 * is current, so no state leaks into the next test.
 */
package com.dravavo.widget.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.dravavo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlxVideoPlayerTest {
    /**
     * The only source used; a clip must be registered for it with addMedia, or preparing fails, as
     * the error test shows.
     */
    private static final String URL = "https://ads.test/clip.mp4";

    private Activity activity;
    private AlxVideoPlayer player;
    private MediaPlayer mediaPlayer;
    private ShadowMediaPlayer media;
    /**
     * Ordered callback names; progress and seconds keep the progress ticks by index, so
     * seconds.get(i) belongs to progress.get(i).
     */
    private final List<String> events = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    private final List<String> seconds = new ArrayList<>();

    private final AlxVideoPlayerListener listener = new AlxVideoPlayerListener() {
        public void onStart() { events.add("start"); }
        public void onPause() { events.add("pause"); }
        public void onRelease() { events.add("release"); }
        public void onRenderingStart() { events.add("rendering"); }
        public void onBufferingStart() { events.add("bufferingStart"); }
        public void onBufferingEnd() { events.add("bufferingEnd"); }
        public void onError(String msg) { events.add("error " + msg); }
        public void onVideoSizeChanged(int width, int height) { events.add("size " + width + "x" + height); }
        public void onCompletion() { events.add("completion"); }

        public void onProgressUpdate(int percent, int currentSecond, int totalSecond) {
            progress.add(percent);
            seconds.add(currentSecond + "/" + totalSecond);
        }
    };

    @Before
    public void setUp() {
        // Runs for every MediaPlayer created, so these fields always point at the newest one, e.g.
        // the new player made for a replay after a release.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            mediaPlayer = created;
            media = shadow;
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new AlxVideoPlayer(activity);
        activity.setContentView(player);
    }

    @After
    public void tearDown() {
        // The current player is static and would otherwise carry over into the next test.
        AlxVideoPlayer.destroyCurrentPlayer();
    }

    private MediaInfo addMedia(int durationMs, int prepareDelayMs) {
        // durationMs is the clip length, and prepareDelayMs is how long preparing takes on the
        // shadow's clock.
        MediaInfo info = new MediaInfo(durationMs, prepareDelayMs);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), info);
        return info;
    }

    /** play() and the host making the new surface available. */
    private void play() {
        player.play();
        // Calls the listener directly with a 320x240 surface, as the host would once the texture
        // is ready.
        player.textureView.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
    }

    private static void idle(long ms) {
        // Advances the looper clock and runs everything that falls due, including the shadow
        // player's timed events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The progress timer ticks in real time on its own thread and posts to the main looper. */
    private void awaitProgress(int percent) throws InterruptedException {
        // At most 100 rounds of 20 ms, about 2 s, each draining what the timer thread posted.
        for (int i = 0; i < 100 && !progress.contains(percent); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(progress.toString(), progress.contains(percent));
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Inclusive at both ends, e.g. range(0, 3) is [0, 1, 2, 3].
     */
    private static List<Integer> range(int from, int to) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            list.add(i);
        }
        return list;
    }

    @Test
    public void playsToTheEndAndPlaysAgain() throws Exception {
        // A 4 s clip that is prepared at once.
        addMedia(4000, 0);
        player.setVideoSource(URL, listener);
        play();
        // Playing makes this view the current player and keeps the screen on.
        assertSame(player, MediaPlayerManager.currentPlayer);
        assertTrue(keepsScreenOn());
        idle(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        // The rendering-start info hides both the cover and the loading bar.
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(View.GONE, player.getVideoCoverView().getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.alx_video_progress).getVisibility());

        idle(1900);
        // After 2 s of the 4 s clip the progress is 50 percent.
        awaitProgress(50);
        assertEquals(range(0, 50), progress);
        // Every percent from 0 to 50 came once and in order, and index 50 reads 2 of 4 seconds.
        assertEquals("2/4", seconds.get(50));
        // Past the end the percents reach 100 without gaps.
        idle(2000);
        assertEquals(range(0, 100), progress);
        // release comes before completion; the current player is then cleared and the screen-on
        // flag dropped.
        assertEquals(Arrays.asList("start", "rendering", "release", "completion"), events);
        assertNull(MediaPlayerManager.currentPlayer);
        assertFalse(keepsScreenOn());

        // Calling play on the same view starts again with a new MediaPlayer.
        play();
        idle(100);
        assertEquals("start", events.get(events.size() - 1));
    }

    @Test
    public void progressNeverStepsBackAndFillsOnceTheSecondsMatch() throws Exception {
        // A 2.6 s clip, so that near the end the whole seconds match before the percent reaches
        // 100.
        addMedia(2600, 0);
        player.setVideoSource(URL, listener);
        play();
        idle(1300);
        awaitProgress(50);
        // Seeking back makes the reported position drop while the timer keeps ticking.
        mediaPlayer.seekTo(0);
        // A real-time wait so the timer thread ticks several times after the seek.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms that the position really went back, so an unchanged list means the lower
        // percents were held back.
        assertTrue(media.getCurrentPositionRaw() < 100);
        assertEquals(range(0, 50), progress);

        // At 2500 ms the percent alone would be 2500*100/2600 = 96.
        idle(2500);
        awaitProgress(100);
        // at 2500 of 2600 ms both whole seconds are 2: the rest is filled before the end
        assertEquals(range(0, 100), progress);
        assertEquals("2/2", seconds.get(100));
        // Running past the end adds no further percent and ends with completion.
        idle(200);
        assertEquals(range(0, 100), progress);
        assertEquals("completion", events.get(events.size() - 1));
    }

    @Test
    public void pauseResumeAndDestroyTheCurrentPlayer() {
        // Preparing takes 200 ms, so the pause below lands while the player is still preparing.
        addMedia(10000, 200);
        // The default is muted, and it applies when playback starts.
        player.setDefaultVoice(false);
        player.setVideoSource(URL, listener);
        play();
        mediaPlayer.setVolume(1f, 1f); // a device's MediaPlayer starts at full volume
        // A pause during preparing keeps the player from starting: after the delay it is only
        // PREPARED, and "pause" is reported.
        AlxVideoPlayer.pauseCurrentByUser();
        idle(500);
        assertEquals(ShadowMediaPlayer.State.PREPARED, media.getState());
        // Resume starts playback and applies the muted default, so the volume drops from 1 to 0.
        AlxVideoPlayer.resumeCurrentByUser();
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        assertEquals(0f, media.getLeftVolume(), 0f);
        // Pausing while it plays gives PAUSED; the resume after it reports start again.
        AlxVideoPlayer.pauseCurrentByUser();
        assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
        AlxVideoPlayer.resumeCurrentByUser();
        AlxVideoPlayer.destroyCurrentPlayer();
        assertNull(MediaPlayerManager.currentPlayer);
        // destroyCurrentPlayer reports release and clears the current player.
        assertEquals(Arrays.asList("pause", "start", "pause", "start", "release"), events);
    }

    @Test
    public void pauseReleasesWhenNothingIsPlaying() {
        addMedia(10000, 0);
        player.setVideoSource(URL, listener);
        // With no current player yet, this pause does nothing and adds no event.
        AlxVideoPlayer.pauseCurrentByUser();
        play();
        idle(100);
        // the current player is set up again for a new source
        player.setVideoSource(URL, listener);
        // Pausing before the new source has played releases the player instead: its state is END
        // and the current player is cleared.
        AlxVideoPlayer.pauseCurrentByUser();
        assertNull(MediaPlayerManager.currentPlayer);
        assertEquals(ShadowMediaPlayer.State.END, media.getState());
        assertEquals(Arrays.asList("start", "release"), events);
    }

    @Test
    public void errorsReleaseAndLeaveThePlayerReadyToPlay() {
        // No clip is registered, so preparing fails at once.
        player.setVideoSource(URL, listener);
        play();
        // release is reported before the error, and the message starts with "media play error:".
        assertEquals("release", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("error media play error:"));
        assertNull(MediaPlayerManager.currentPlayer);

        // An unknown media error scheduled 500 ms into the clip; what=1 is MEDIA_ERROR_UNKNOWN.
        addMedia(10000, 0).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        events.clear();
        play();
        idle(1000);
        // The playback error releases first and then reports "play error:what=1".
        assertEquals(Arrays.asList("start", "release", "error play error:what=1"), events);

        events.clear();
        // idle(100) stops before the 500 ms error offset, so this play only reports start.
        play();
        idle(100);
        assertEquals(Arrays.asList("start"), events);
    }

    @Test
    public void voiceIsSetWhilePlayingAndByDefaultAtStart() {
        addMedia(10000, 0);
        player.setDefaultVoice(false);
        player.setVideoSource(URL, listener);
        play();
        idle(100);
        // The muted default gives volume 0 once playback starts.
        assertEquals(0f, media.getLeftVolume(), 0f);
        // setVoice changes the live volume and the stored default together, on both channels.
        player.setVoice(true);
        assertEquals(1f, media.getRightVolume(), 0f);
        assertTrue(player.isDefaultVoice());
        player.setVoice(false);
        assertEquals(0f, media.getLeftVolume(), 0f);
        assertFalse(player.isDefaultVoice());
    }

    @Test
    public void coverAndLoadingBarFollowSwitchesAndBuffering() throws Exception {
        addMedia(10000, 0);
        // The loading bar inside the player, which shows while it prepares and while it buffers.
        View loading = player.findViewById(R.id.alx_video_progress);
        player.setVideoSource(URL, listener);
        play();
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, player.getVideoCoverView().getVisibility());
        idle(100);
        // Buffering start is passed on and shows the loading bar again; buffering end hides it.
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(Arrays.asList("start", "bufferingStart"), events);
        assertEquals(View.VISIBLE, loading.getVisibility());
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(Arrays.asList("start", "bufferingStart", "bufferingEnd"), events);
        assertEquals(View.GONE, loading.getVisibility());
        idle(1000);
        // Progress still arrives after buffering: 10 percent of a 10 s clip at 1 s.
        awaitProgress(10);

        // The switches are set after destroying, so the next play starts fresh with both turned
        // off.
        AlxVideoPlayer.destroyCurrentPlayer();
        player.setCoverViewSwitch(false);
        player.setProgressViewSwitch(false);
        player.setVideoSource(URL, listener);
        play();
        // With the switches off, neither the loading bar nor the cover appears at play.
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.GONE, player.getVideoCoverView().getVisibility());
    }

    @Test
    public void audioFocusLossPausesOrReleases() {
        addMedia(10000, 0);
        player.setVideoSource(URL, listener);
        play();
        idle(100);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener the player registered with its audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss only pauses.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
        // A permanent loss releases the player and clears the current player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.END, media.getState());
        assertNull(MediaPlayerManager.currentPlayer);
        // Focus is given up with the same listener it was requested with, and the screen-on flag
        // is dropped.
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertFalse(keepsScreenOn());
        assertEquals(Arrays.asList("start", "pause", "release"), events);
    }

    @Test
    public void videoSizeSetsTheTextureAspectRatio() {
        addMedia(10000, 0);
        player.setVideoSource(URL, listener);
        play();
        idle(100);
        // Reads the size listener the player installed on the MediaPlayer and calls it with a
        // 200x100 video.
        ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(mediaPlayer, "mOnVideoSizeChangedListener")
                .onVideoSizeChanged(mediaPlayer, 200, 100);
        assertEquals(Arrays.asList("start", "size 200x100"), events);
        // In an exact 400x400 space a 2:1 video keeps width 400, and its height shrinks to
        // 400*100/200 = 200.
        player.textureView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(400, player.textureView.getMeasuredWidth());
        assertEquals(200, player.textureView.getMeasuredHeight());
    }
}
