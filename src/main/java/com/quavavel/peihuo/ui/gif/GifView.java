/*
 * Decodes a raw GIF resource into a Movie, draws it at the top-left corner and loops it by
 * redrawing every frame. mStart holds the uptime of the first draw after setGifImage. The frame
 * shown is the elapsed time modulo the movie's duration.
 */
package com.quavavel.peihuo.ui.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 循环播放一张 GIF 图片
 */
public class GifView extends View {

	private Movie mMovie;
	private long mStart;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置要播放的 GIF 资源
	 */
	public void setGifImage(int resId) {
		mMovie = Movie.decodeStream(getResources().openRawResource(resId));
		// Zero tells onDraw to restart timing on its next call.
		mStart = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMovie == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (mStart == 0) {
			mStart = now;
		}
		int duration = mMovie.duration();
		// Example: a duration of 1000 ms with 2350 ms elapsed since the start shows frame time
		// 350. A zero duration always shows the first frame.
		mMovie.setTime(duration > 0 ? (int) ((now - mStart) % duration) : 0);
		mMovie.draw(canvas, 0, 0);
		// Requesting another draw keeps the loop going, while a zero-duration image is drawn only
		// once.
		if (duration > 0) {
			invalidate();
		}
	}
}
