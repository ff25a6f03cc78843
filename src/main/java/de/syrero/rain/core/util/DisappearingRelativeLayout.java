/*
 * Makes a RelativeLayout on touchscreen devices appear briefly and then fade away on its own. A
 * VISIBLE request posts a 500 ms fade-in; unless keepVisible is set, the disappear handler then
 * marks GONE, rebuilds the animations and after 1000 ms posts a 500 ms fade-out, with GONE applied
 * 500 ms later, about two seconds after the request. clean drops every queued step and rebuilds
 * both animations from the opacity last reached. Devices without a touchscreen get plain
 * visibility changes.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class DisappearingRelativeLayout extends RelativeLayout {
	AnimationSet fadeOut;
	AnimationSet fadeIn;

	private boolean keepVisible = false;

	/**
	 * -1 matches no visibility constant, so the first request is never treated as a repeat.
	 */
	int nextVisibility = -1;

	float alpha = 0f;

	private Handler fade = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {

			if (msg.what == 1) {
				DisappearingRelativeLayout.this.startAnimation(DisappearingRelativeLayout.this.fadeIn);

				DisappearingRelativeLayout.super.setVisibility(View.VISIBLE);

				if (!DisappearingRelativeLayout.this.keepVisible) {
					DisappearingRelativeLayout.this.disappear.sendEmptyMessageDelayed(1, 500);
				}

			} else {
				DisappearingRelativeLayout.this.startAnimation(DisappearingRelativeLayout.this.fadeOut);

				DisappearingRelativeLayout.this.disappear.sendEmptyMessageDelayed(0, 500);
			}
			return true;
		}
	});

	private Handler disappear = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {

			// what 1 ends the shown phase and queues the delayed fade-out; what 0 applies GONE
			// once the fade-out has run.
			if (msg.what == 1) {
				DisappearingRelativeLayout.this.nextVisibility = View.GONE;

				DisappearingRelativeLayout.this.clean();

				DisappearingRelativeLayout.this.fade.sendEmptyMessageDelayed(0, 1000);
			} else {
				DisappearingRelativeLayout.super.setVisibility(View.GONE);
			}
			return true;
		}
	});

	private boolean touchscreen;

	public DisappearingRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.init(context);
	}

	public DisappearingRelativeLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		this.init(context);
	}

	public DisappearingRelativeLayout(final Context context) {
		super(context);

		this.init(context);
	}

	private void clean() {
		this.disappear.removeMessages(0);
		this.disappear.removeMessages(1);
		this.fade.removeMessages(0);
		this.fade.removeMessages(1);

		try {
			if (this.fadeOut != null && !this.fadeOut.hasEnded())
				this.fadeOut.cancel();
			if (this.fadeIn != null && !this.fadeIn.hasEnded())
				this.fadeIn.cancel();
		} catch (final Exception e) {
		}

		this.fadeIn = new AnimationSet(true);
		AlphaAnimation a = new AlphaAnimation(this.alpha, 1f) {

			@Override
			protected void applyTransformation(final float interpolatedTime, final Transformation t) {
				super.applyTransformation(interpolatedTime, t);

				DisappearingRelativeLayout.this.alpha = t.getAlpha();
			}

		};
		this.fadeIn.addAnimation(a);
		this.fadeIn.setDuration(500);

		this.fadeOut = new AnimationSet(true);
		a = new AlphaAnimation(this.alpha, 0f) {

			@Override
			protected void applyTransformation(final float interpolatedTime, final Transformation t) {
				super.applyTransformation(interpolatedTime, t);

				DisappearingRelativeLayout.this.alpha = t.getAlpha();
			}

		};
		this.fadeOut.addAnimation(a);
		this.fadeOut.setDuration(500);
	}

	private void init(final Context context) {
		this.touchscreen = RainUtil.hasTouchscreen(context);
	}

	public boolean isKeepVisible() {
		return keepVisible;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Disabling hides at once and stops any queued fade; setVisibility then ignores requests
		// until the view is enabled again.
		if (!enabled) {
			this.nextVisibility = View.GONE;

			this.clean();

			super.setVisibility(View.GONE);
		}
	}

	public void setKeepVisible(boolean keepVisible) {
		this.keepVisible = keepVisible;
	}

	@Override
	public void setVisibility(final int visibility) {
		if (!this.isEnabled())
			return;

		if (this.touchscreen) {
			// Checks both the pending target and the actual visibility, so a request for the state
			// the view already has is skipped.
			if (visibility != this.nextVisibility && getVisibility() != visibility) {
				this.nextVisibility = visibility;

				this.clean();

				if (visibility == View.VISIBLE) {
					this.fade.sendEmptyMessage(1);
				} else if (visibility == View.GONE && !this.keepVisible) {
					this.fade.sendEmptyMessage(0);
				}
			}
			else if (getVisibility() == View.VISIBLE && this.nextVisibility == View.GONE)
			{
				// Reached when the view is shown and a hide is already scheduled: unless a fade-in
				// is running, the show cycle restarts, which extends how long the view stays up.
				if (this.fadeIn == null || this.fadeIn.hasEnded() || !this.fadeIn.hasStarted())
				{
					this.nextVisibility = View.VISIBLE;
					
					this.clean();
					
					this.fade.sendEmptyMessage(1);
				}
			}
		} else {
			super.setVisibility(visibility);
		}
	}

	/**
	 * Applies the state at once with no animation and ignores the enabled flag, but leaves
	 * nextVisibility unchanged; it does nothing while keepVisible is set.
	 */
	public void setVisibilityForce(int visibility) {
		if (!keepVisible) {
			clean();

			super.setVisibility(visibility);
		}
	}
}
