/*
 * A SurfaceView that wraps one MediaPlayer created in its constructor. prepare sets the source and
 * prepares asynchronously, and the player's prepared and completion events are forwarded to the
 * listener. The surface callbacks attach the player's display when the surface exists and detach
 * it when it goes away. start, pause, stop, volume and size calls go straight to the player, so
 * they follow MediaPlayer's state rules; for example, start belongs after onVideoPrepared.
 */
package com.fenvirix.appunion.sdk.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VigameVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private String TAG = "VigameVideoView";
    private MediaPlayer mMediaPlayer;
    private VideoViewListener mListener;

    public VigameVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        mMediaPlayer = new MediaPlayer();
        // These callbacks use mListener directly, so setListener has to be called before prepare.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mListener.onVideoPrepared();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mListener.onVideoFinish();
            }
        });
    }

    public void setListener(VideoViewListener listener) {
        mListener = listener;
    }

    /**
     * Errors from setDataSource or prepareAsync are only logged, so on failure no listener
     * callback fires.
     */
    public void prepare(String path) {
        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "prepare error=" + e.getMessage());
        }
    }

    public void start() {
        mMediaPlayer.start();
    }

    public void pause() {
        mMediaPlayer.pause();
    }

    public void stop() {
        mMediaPlayer.stop();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    public int getMediaWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    public int getMediaHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mMediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mMediaPlayer.setDisplay(null);
    }
}
