/*
 * A video view that remembers its media controller so it can show, hide or toggle it, and hides it
 * whenever the view's size changes. A flag records that a touch reached the view; callers read it
 * with wasTouchHandled and clear it with setTouchHandled. setMediaController must be called before
 * any resize, toggle or show, because those paths use the stored controller directly.
 */
package com.lorsavia.android.TheUpperRoom.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

public class LorsaviaVideoView extends VideoView {
	/**
	 * Set on every touch and cleared only by setTouchHandled, so it stays true until a caller
	 * resets it.
	 */
	private boolean touchHandled = false;
	private MediaController mediaController;

	public LorsaviaVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LorsaviaVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LorsaviaVideoView(Context context) {
		super(context);
	}

	@Override
	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
		// The controller is stored here because onSizeChanged, toggleMediaController and
		// showMediaController all work on this field.
		mediaController = controller;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setMeasuredDimension(w, h);

		/* Hide the media controller anytime the window size changes */
		mediaController.hide();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		/* Remember that this view has been touched */
		touchHandled = true;

		return super.onTouchEvent(ev);
	}

	public boolean wasTouchHandled() {
		return touchHandled;
	}

	public void setTouchHandled(boolean handled) {
		touchHandled = handled;
	}

	public void toggleMediaController() {
		if (mediaController.isShowing()) {
			mediaController.hide();
		} else {
			mediaController.show();
		}
	}
	
	public void showMediaController() {
		mediaController.show();
	}
}
