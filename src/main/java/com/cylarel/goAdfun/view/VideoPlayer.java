/*
 * Wraps VideoView so that completion and error events go to a single VideoPlayerListener instead
 * of the standard MediaPlayer listeners. Each constructor calls init, which installs internal
 * listeners through the superclass. The public listener setters are overridden to throw, so those
 * handlers cannot be replaced. On completion the MediaPlayer is reset and attached to this view's
 * surface again before the listener is told.
 */
package com.cylarel.goAdfun.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cylarel.goAdfun.util.LogUtil;

public class VideoPlayer extends VideoView {

	private static final String TAG = "VideoPlayer";
	private VideoPlayerListener mVideoPlayerListener;
	
	public VideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

        init();// Media Player 초기화
	}
	
	public VideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        init();// Media Player 초기화
	}

	public VideoPlayer(Context context) {
		super(context);

        init();// Media Player 초기화
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		// Throwing keeps the internal completion handler in place; callers register through
		// addVideoPlayListener instead.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		throw new UnsupportedOperationException();
	}
	
	public interface VideoPlayerListener {

		public void onVideoCompleted();
		public void onError();
	}

	/**
	 * Holds one listener only: a second call replaces the first, and passing null stops
	 * notifications.
	 */
	public void addVideoPlayListener(VideoPlayerListener videoPlayerListener) {
		this.mVideoPlayerListener = videoPlayerListener;
	}
	
	public void play() {
		start();
	}

	private void init() {

		MediaController mediaController = new MediaController(getContext());
		mediaController.setAnchorView(VideoPlayer.this);

		// 동영상 재생 완료 또는 halt 상태
		super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// reset returns the player to its idle state, and setDisplay attaches it to this
				// view's surface holder again.
				mp.reset();
				mp.setDisplay(getHolder());

				if (mVideoPlayerListener != null) {
					LogUtil.e("onCompletion");
					mVideoPlayerListener.onVideoCompleted();
				}
			}
		});

		super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mVideoPlayerListener != null) {
                    LogUtil.e("onError");
                    mVideoPlayerListener.onError();
                }
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
	}
}
