/*
 * Plays a local file through EglsVideoPlayer on a Robolectric activity and checks the statuses it
 * reports and the centre icon it shows. The shadow MediaPlayer only plays sources registered with
 * addMediaInfo and creates no surface or video size on its own, so helpers register the file, fire
 * the surface callbacks and set the decoded size by reflection. The two tests differ in order: one
 * sets the path before the surface arrives, the other after it, followed by a stop and replay.
 */
package com.norlavex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norlavex.support.media.EglsVideoPlayer;
import com.norlavex.support.media.EglsVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Every status the player reports, in order; the tests compare the whole list.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private Activity activity;
    private String video;

    /**
     * A player on the screen, reporting into statuses, and a video file the shadow player knows.
     */
    private EglsVideoPlayer showPlayer() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = File.createTempFile("intro", ".mp4");
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        video = file.getPath();
        // MediaInfo(1000, 10) gives the shadow a 1000 ms duration and a 10 ms preparation delay,
        // which is why later steps idle the main looper.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(video)),
                new ShadowMediaPlayer.MediaInfo(1000, 10));
        EglsVideoPlayer player = new EglsVideoPlayer(activity, 1f, 1f, false);
        player.setOnVideoPlayListener(statuses::add);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(player,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling runs the posted layout work, so the player's children exist before the tests look
        // them up.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    private static void surfaceArrives(EglsVideoView view) {
        // FakeSurfaceHolder never announces a surface by itself. Calling surfaceCreated on each
        // registered callback and then emitting a 64x48 change plays the part of the window.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 64, 48);
    }

    /**
     * The shadow player reports no video size; this gives it the file's size, as a decoder would.
     */
    private static void decoded(EglsVideoView view) {
        ReflectionHelpers.setField(shadowOf(view.getMediaPlayer()), "videoWidth", 64);
        ReflectionHelpers.setField(shadowOf(view.getMediaPlayer()), "videoHeight", 48);
        // The 20 ms idle outlasts the 10 ms preparation delay, so preparation completes and
        // playback starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void videoPlayerPlaysLocalFileAndReports() throws Exception {
        EglsVideoPlayer player = showPlayer();
        player.setVideoPath(video);
        EglsVideoView view = (EglsVideoView) player.getChildAt(0);
        ImageView center = (ImageView) player.getChildAt(1);
        Button skip = (Button) player.getChildAt(2);
        assertEquals("Skip", skip.getText().toString());

        // the surface arrives: the view prepares the file
        surfaceArrives(view);
        decoded(view);
        assertTrue(view.isPlaying());
        assertEquals(1000, view.getDuration());

        player.pause();
        player.resume();
        assertEquals(List.of(0, 1, 2, 3), statuses);
        assertEquals(R.drawable.egls_support_media_play, shadowOf(center.getDrawable()).getCreatedFromResId());

        // Two seconds outlast the 1000 ms duration, so playback runs to its end; the last status
        // is then 5, and the centre shows the stop drawable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(5, (int) statuses.get(statuses.size() - 1));
        assertEquals(R.drawable.egls_support_media_stop, shadowOf(center.getDrawable()).getCreatedFromResId());

        // Skip and release append -2 and then -1 after the end-of-playback status.
        skip.performClick();
        player.release();
        assertEquals(List.of(0, 1, 2, 3, 5, -2, -1), statuses);
    }

    @Test
    public void aVideoSetOnALiveSurfacePlaysAndPlaysAgainAfterAStop() throws Exception {
        EglsVideoPlayer player = showPlayer();
        EglsVideoView view = (EglsVideoView) player.getChildAt(0);
        // Here the surface exists before setVideoPath, so setting the path alone has to start
        // preparation.
        surfaceArrives(view);
        player.setVideoPath(video);
        decoded(view);
        assertTrue(view.isPlaying());

        // stop, then a tap on the centre plays it again
        player.stop();
        // ASSERT makes any call the stopped player's state does not allow fail the test, so the
        // replay must go through a valid state sequence.
        shadowOf(view.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Child 1 is the centre ImageView; tapping it replays the video.
        player.getChildAt(1).performClick();
        assertTrue(view.isPlaying());
        assertEquals(List.of(0, 1, 4, 3), statuses);
    }
}
