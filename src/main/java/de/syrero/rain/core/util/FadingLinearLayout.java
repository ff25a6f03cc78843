/*
 * Fades a LinearLayout in and out using animations loaded from resources. setVisibility always
 * cancels queued steps and resets both animations, then posts to the fade handler. A fade-out is
 * followed by GONE after 250 ms, while a fade-in only queues a message that clean can remove.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import de.syrero.rain.core.R;

public class FadingLinearLayout extends LinearLayout {
	Animation fadeOut;
	Animation fadeIn;

	private Handler fade = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {

			if (msg.what == 1) {
				FadingLinearLayout.this.startAnimation(FadingLinearLayout.this.fadeIn);

				FadingLinearLayout.super.setVisibility(View.VISIBLE);

				FadingLinearLayout.this.disappear.sendEmptyMessageDelayed(1, 250);

			} else {
				FadingLinearLayout.this.startAnimation(FadingLinearLayout.this.fadeOut);

				FadingLinearLayout.this.disappear.sendEmptyMessageDelayed(0, 250);
			}
			return true;
		}
	});

	private Handler disappear = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {

			if (msg.what != 1) {
				FadingLinearLayout.super.setVisibility(View.GONE);
			}
			return true;
		}
	});

	public FadingLinearLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		this.init(context);
	}

	public FadingLinearLayout(final Context context) {
		super(context);

		this.init(context);
	}

	private void clean() {
		this.disappear.removeMessages(0);
		this.disappear.removeMessages(1);
		this.fade.removeMessages(0);
		this.fade.removeMessages(1);

		// Resetting lets the same loaded animations be started again for the next request.
		this.fadeOut.reset();
		this.fadeIn.reset();
	}

	private void init(final Context context) {
		this.fadeIn = AnimationUtils.loadAnimation(context, R.anim.fadein_fast);
		this.fadeOut = AnimationUtils.loadAnimation(context, R.anim.fadeout_fast);
	}

	@Override
	public void setVisibility(final int visibility) {
		this.clean();

		// Any other value, such as INVISIBLE, only cancels what is pending and leaves the current
		// visibility unchanged.
		if (visibility == View.VISIBLE) {
			this.fade.sendEmptyMessage(1);
		} else if (visibility == View.GONE) {
			this.fade.sendEmptyMessage(0);
		}
	}

}
