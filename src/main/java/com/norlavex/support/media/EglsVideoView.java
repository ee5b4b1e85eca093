/*
 * Plays one video into a SurfaceView through a MediaPlayer that is built only when both a URI and
 * a surface holder exist, then prepared asynchronously. onPrepared starts playback, restores a
 * saved position or waits, depending on videoStatus, the last state requested through the public
 * methods and reported to the listener. seekTime carries the position across pauses, surface loss
 * and re-preparation: surfaceDestroyed frees the player but keeps its position, and the next
 * surfaceChanged builds a new one. onMeasure fits the view to the video's aspect ratio unless
 * stretching is enabled.
 */
package com.norlavex.support.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norlavex.support.interfaces.OnVideoPlayListener;
import com.norlavex.support.utils.LogUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class EglsVideoView extends SurfaceView implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

    private Context mContext = null;

    private SurfaceHolder mSurfaceHolder = null;
    private MediaPlayer mMediaPlayer = null;

    /**
     * Last surface size from surfaceChanged; onPrepared marks the video prepared only when it
     * equals the video size.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private OnVideoPlayListener mOnVideoPlayListener = null;
    private int videoHeight;
    private int videoWidth;
    /**
     * True only between a matching onPrepared and a stop, release or surface loss; most public
     * methods do nothing while it is false.
     */
    private boolean isVideoPrepared = false;
    private boolean isNeedPrepare = false;
    private Uri videoUri = null;
    /**
     * Duration cache filled lazily by getDuration and cleared by prepare.
     */
    private int totalTime = 0;
    /**
     * Position in milliseconds to return to; set by pause, seekTo and surfaceDestroyed, and
     * cleared once a seek completes.
     */
    private int seekTime = 0;
    /**
     * Set by the owning player before measuring; when true onMeasure keeps the full available
     * size.
     */
    private boolean isEnableStretch = false;
    // -1 released, 0 none, 1 started, 2 paused, 3 resumed, 4 stopped, 5 completed
    private int videoStatus = 0;
    /**
     * Latest percentage from onBufferingUpdate, reset to zero by prepare.
     */
    private int videoBufferPercent = 0;

    public EglsVideoView(Context context) {
        super(context);
        init(context);
    }

    public EglsVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EglsVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {
        this.mContext = context;
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setZOrderOnTop(true);
        setZOrderMediaOverlay(true);
        requestFocus();
    }

    private MediaPlayer makeMediaPlayer(Context ctx) {
        MediaPlayer player = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= 19) {
            // Attach a SubtitleController with a Handler through reflection
            try {
                Class<?> mediaTimeProviderClass = Class.forName(
                        "android.media.MediaTimeProvider");
                Class<?> subtitleControllerClass = Class.forName(
                        "android.media.SubtitleController");
                Class<?> anchorClass = Class.forName(
                        "android.media.SubtitleController$Anchor");
                Class<?> listenerClass = Class.forName(
                        "android.media.SubtitleController$Listener");
                Constructor<?> constructor = subtitleControllerClass.getConstructor(new Class[]{Context.class, mediaTimeProviderClass, listenerClass});
                // The controller is built with no time provider and no listener.
                Object subtitleInstance = constructor.newInstance(ctx, null, null);

                Field handlerField = subtitleControllerClass.getDeclaredField("mHandler");
                handlerField.setAccessible(true);
                try {
                    // new Handler() binds to the looper of the thread that builds the player.
                    handlerField.set(subtitleInstance, new Handler());
                } catch (IllegalAccessException e) {
                    // If the handler cannot be set, the player is returned without a subtitle
                    // anchor.
                    return player;
                } finally {
                    handlerField.setAccessible(false);
                }

                Method setSubtitleAnchor = player.getClass().getMethod("setSubtitleAnchor", subtitleControllerClass, anchorClass);
                setSubtitleAnchor.invoke(player, subtitleInstance, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return player;
    }

    private void prepare() {
        // Both a source and a surface are needed, so whichever of setVideoUri/setVideoPath or
        // surfaceChanged comes second actually builds the player.
        if (videoUri == null || mSurfaceHolder == null) {
            return;
        }
        // Status 0 is reported only while nothing has been played yet; later re-preparations keep
        // the last status without reporting it.
        if (videoStatus == 0) {
            if (mOnVideoPlayListener != null) {
                mOnVideoPlayListener.onStatus(videoStatus);
            }
        }
        // Broadcasts the music service's pause command before the new player is built.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        mContext.sendBroadcast(intent);
        // Any earlier player is reset and released so only one player holds the surface.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        try {
            // Cleared before the new player exists so the getters report zero and no stale
            // duration survives.
            isVideoPrepared = false;
            totalTime = 0;
            videoBufferPercent = 0;
            mMediaPlayer = makeMediaPlayer(mContext);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setDataSource(mContext, videoUri);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            // Returns at once; onPrepared runs when the player is ready, and asynchronous failures
            // go to onError, which only logs them.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Only these two exceptions are caught here; prepareAsync is then never called, so
            // onPrepared never runs for this player.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public int getCurrentPosition() {
        if (mMediaPlayer != null && isVideoPrepared) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (mMediaPlayer != null && isVideoPrepared) {
            // The duration is read from the player once and reused until prepare or a call while
            // unprepared resets it.
            if (totalTime > 0) {
                return totalTime;
            }
            totalTime = mMediaPlayer.getDuration();
            return totalTime;
        }
        totalTime = 0;
        return totalTime;
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public int getVideoBufferPercent() {
        if (mMediaPlayer != null) {
            return videoBufferPercent;
        }
        return 0;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public boolean isPlaying() {
        if (mMediaPlayer != null && isVideoPrepared) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    public boolean isVideoPrepared() {
        return isVideoPrepared;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        videoBufferPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        videoStatus = 5;
        if (mOnVideoPlayListener != null) {
            mOnVideoPlayListener.onStatus(videoStatus);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, final int what, final int extra) {
        LogUtil.debug("EglsVideoView -> onError():what = " + what);
        LogUtil.debug("EglsVideoView -> onError():extra = " + extra);
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (!isEnableStretch) {
            // Keep the video's aspect ratio inside the available space
            if (videoWidth > 0 && videoHeight > 0) {
                if (width > height) {
                    // Landscape space: with 1080 by 720 available and a 640 by 480 video, fitWidth
                    // is 960, which fits, so the view measures 960 by 720; had fitWidth exceeded
                    // 1080, the height would shrink instead.
                    int fitWidth = videoWidth * height / videoHeight;
                    if (fitWidth > width) {
                        height = videoHeight * width / videoWidth;
                    } else {
                        width = fitWidth;
                    }
                } else {
                    // Portrait space: with 720 by 1280 available and a 1920 by 1080 video,
                    // fitHeight is 405, so the view measures 720 by 405.
                    int fitHeight = videoHeight * width / videoWidth;
                    if (fitHeight > height) {
                        width = videoWidth * height / videoHeight;
                    } else {
                        height = fitHeight;
                    }
                }
            }
        }
        LogUtil.debug("EglsVideoView -> onMeasure():width = " + width);
        LogUtil.debug("EglsVideoView -> onMeasure():height = " + height);
        // The video size is known only after onPrepared or onVideoSizeChanged; until then the view
        // takes the full available size.
        setMeasuredDimension(width, height);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        LogUtil.debug("EglsVideoView -> onPrepared():videoWidth = " + videoWidth);
        LogUtil.debug("EglsVideoView -> onPrepared():videoHeight = " + videoHeight);
        if (videoWidth != 0 && videoHeight != 0) {
            // setFixedSize sizes the surface buffer to the video; when the sizes differ here,
            // surfaceChanged later reports the video size and, as the video is not yet prepared,
            // runs prepare() again, whose onPrepared then finds them equal.
            getHolder().setFixedSize(videoWidth, videoHeight);
            if (mSurfaceWidth == videoWidth && mSurfaceHeight == videoHeight && mMediaPlayer != null && !isVideoPrepared) {
                isVideoPrepared = true;
                // After a pause or completion, playback only seeks to the saved position.
                // onSeekComplete restarts it only for status 5. Status 1 or 3 picks up through
                // resume(), a stopped player waits for start() or resume(), and anything else
                // starts fresh.
                if (videoStatus == 2) {
                    seekTo(seekTime);
                } else if (videoStatus == 5) {
                    seekTo(seekTime);
                } else if (videoStatus == 1 || videoStatus == 3) {
                    resume();
                } else if (videoStatus != 4) {
                    // Reached for status 0 and -1, so a fresh or released view begins playing as
                    // soon as it is prepared.
                    start();
                }
            }
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // The saved position is spent once any seek finishes.
        seekTime = 0;
        // Restarts for started, resumed and completed; a paused or stopped player holds at the new
        // position.
        if (videoStatus == 1 || videoStatus == 3 || videoStatus == 5) {
            mediaPlayer.start();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        LogUtil.debug("EglsVideoView -> onVideoSizeChanged():videoWidth = " + videoWidth);
        LogUtil.debug("EglsVideoView -> onVideoSizeChanged():videoHeight = " + videoHeight);
        if (videoWidth != 0 && videoHeight != 0) {
            getHolder().setFixedSize(videoWidth, videoHeight);
        }
    }

    public void pause() {
        if (mMediaPlayer != null && isVideoPrepared) {
            // The position is saved even when the player is not playing, but the status changes
            // only if it was.
            seekTime = mMediaPlayer.getCurrentPosition();
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                videoStatus = 2;
                if (mOnVideoPlayListener != null) {
                    mOnVideoPlayListener.onStatus(videoStatus);
                }
            }
        }
    }

    public void release() {
        // Acts only on a prepared player; otherwise the player and status stay as they are.
        if (mMediaPlayer != null && isVideoPrepared) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            isVideoPrepared = false;
            videoStatus = -1;
            if (mOnVideoPlayListener != null) {
                mOnVideoPlayListener.onStatus(videoStatus);
            }
        }
    }

    public void resume() {
        if (mMediaPlayer != null && isVideoPrepared) {
            if (!mMediaPlayer.isPlaying()) {
                // Status 1 or 3 seeks to seekTime and, since the status is 3 by the time the seek
                // ends, onSeekComplete starts the player; any other status starts directly.
                if (videoStatus == 1 || videoStatus == 3) {
                    mMediaPlayer.seekTo(seekTime);
                } else {
                    mMediaPlayer.start();
                }
                videoStatus = 3;
                if (mOnVideoPlayListener != null) {
                    mOnVideoPlayListener.onStatus(videoStatus);
                }
            }
        }
    }

    public void seekTo(int sec) {
        // Stored even before preparation so onPrepared can restore it; MediaPlayer.seekTo takes
        // milliseconds.
        seekTime = sec;
        if (mMediaPlayer != null && isVideoPrepared) {
            try {
                mMediaPlayer.seekTo(seekTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setEnableStretch(boolean enableStretch) {
        isEnableStretch = enableStretch;
    }

    public void setOnVideoPlayListener(OnVideoPlayListener listener) {
        mOnVideoPlayListener = listener;
    }

    public void setVideoPath(String path) {
        // Playback begins here if the surface exists, or else once it is available.
        videoUri = Uri.parse(path);
        prepare();
    }

    public void setVideoUri(Uri uri) {
        videoUri = uri;
        prepare();
    }

    public void start() {
        if (mMediaPlayer != null && isVideoPrepared) {
            mMediaPlayer.start();
            videoStatus = 1;
            if (mOnVideoPlayListener != null) {
                mOnVideoPlayListener.onStatus(videoStatus);
            }
        }
    }

    public void stop() {
        if (mMediaPlayer != null && isVideoPrepared) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                // A stopped player must be prepared again before it can start.
                isVideoPrepared = false;
                // prepareAsync leads back to onPrepared, which leaves the player idle for status 4
                // until start() or resume().
                mMediaPlayer.prepareAsync();
                videoStatus = 4;
                if (mOnVideoPlayListener != null) {
                    mOnVideoPlayListener.onStatus(videoStatus);
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        mSurfaceHolder = surfaceHolder;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        LogUtil.debug("EglsVideoView -> surfaceChanged():mSurfaceWidth = " + mSurfaceWidth);
        LogUtil.debug("EglsVideoView -> surfaceChanged():mSurfaceHeight = " + mSurfaceHeight);
        // A size change on a prepared video is only recorded; otherwise a new player is built for
        // the current surface.
        if (!isVideoPrepared) {
            prepare();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        LogUtil.debug("EglsVideoView -> surfaceCreated()");
        mSurfaceHolder = surfaceHolder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        LogUtil.debug("EglsVideoView -> surfaceDestroyed()");
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            // The position and videoStatus survive the teardown, so the next surfaceChanged
            // re-prepares and onPrepared seeks or resumes from here.
            seekTime = mMediaPlayer.getCurrentPosition();
            isVideoPrepared = false;
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
