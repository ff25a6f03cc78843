/*
 * Wraps a RelativeLayout so that, on devices with a touchscreen and more than one CPU, showing and
 * hiding animate the view's opacity instead of switching at once. setVisibility records the target
 * in nextVisibility and calls clean, which drops queued messages and rebuilds both animations from
 * the current alpha. It then posts to the fade handler, which starts an animation and schedules
 * the disappear handler to apply GONE, or only rebuild the animations, once it ends. In that mode
 * getVisibility reports the target, and a disabled view ignores visibility requests.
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

import de.syrero.android.core.util.DeviceInfo;

public class AppearingRelativeLayout extends RelativeLayout {
	/**
	 * Built only by clean, so clean must run before any fade message is handled; each one starts
	 * at the opacity the previous animation reached.
	 */
	AnimationSet fadeOut;
	AnimationSet fadeIn;

	/**
	 * Target of the last accepted request; it starts as whatever the base view reported after its
	 * constructor ran.
	 */
	int nextVisibility = super.getVisibility();

	float alpha = 0f;

	/**
	 * what 1 fades in over 500 ms and schedules a rebuild for when it ends; what 0 runs the 50 ms
	 * fade-out and schedules GONE for when it ends, each first dropping the other's pending step.
	 */
	private Handler fade = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {

			if (msg.what == 1) {
				AppearingRelativeLayout.this.startAnimation(AppearingRelativeLayout.this.fadeIn);

				AppearingRelativeLayout.super.setVisibility(View.VISIBLE);

				AppearingRelativeLayout.this.disappear.removeMessages(0);

				AppearingRelativeLayout.this.disappear.sendEmptyMessageDelayed(1, 500);

			} else {
				AppearingRelativeLayout.this.startAnimation(AppearingRelativeLayout.this.fadeOut);

				AppearingRelativeLayout.this.disappear.removeMessages(1);

				AppearingRelativeLayout.this.disappear.sendEmptyMessageDelayed(0, 50);
			}
			return true;
		}
	});

	private Handler disappear = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {

			if (msg.what == 1) {
				AppearingRelativeLayout.this.clean();

			} else {
				AppearingRelativeLayout.super.setVisibility(View.GONE);

				AppearingRelativeLayout.this.clean();
			}
			return true;
		}
	});

	private boolean touchscreen;

	private boolean multiCore;

	public AppearingRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.init(context);
	}

	public AppearingRelativeLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		this.init(context);
	}

	public AppearingRelativeLayout(final Context context) {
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

		// Starting from alpha keeps a reversed fade smooth: a fade-in cut at 0.4 yields a fade-out
		// from 0.4 to 0 rather than one from full opacity.
		this.fadeIn = new AnimationSet(true);
		AlphaAnimation a = new AlphaAnimation(this.alpha, 1f) {

			@Override
			protected void applyTransformation(final float interpolatedTime, final Transformation t) {
				super.applyTransformation(interpolatedTime, t);

				AppearingRelativeLayout.this.alpha = t.getAlpha();
			}

		};
		this.fadeIn.addAnimation(a);
		this.fadeIn.setDuration(500);

		this.fadeOut = new AnimationSet(true);
		a = new AlphaAnimation(this.alpha, 0f) {

			@Override
			protected void applyTransformation(final float interpolatedTime, final Transformation t) {
				super.applyTransformation(interpolatedTime, t);

				AppearingRelativeLayout.this.alpha = t.getAlpha();
			}

		};
		this.fadeOut.addAnimation(a);
		this.fadeOut.setDuration(50);
	}

	private void init(final Context context) {
		this.touchscreen = RainUtil.hasTouchscreen(context);
		this.multiCore = DeviceInfo.getCpuCount() > 1;
	}

	@Override
	public int getVisibility() {
		// Callers see the target at once, e.g. VISIBLE right after a show request even though the
		// fade-in has only been queued.
		if (this.touchscreen && this.multiCore) {
			return this.nextVisibility;
		} else {
			return super.getVisibility();
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);

		// Disabling cancels any fade and hides at once without animation, so a later enable starts
		// from GONE.
		if (!enabled) {
			this.clean();

			this.nextVisibility = View.GONE;

			super.setVisibility(View.GONE);
		}
	}

	@Override
	public void setVisibility(final int visibility) {

		if (!this.isEnabled())
			return;

		if (this.touchscreen && this.multiCore) {
			if (visibility != this.nextVisibility) {
				this.nextVisibility = visibility;

				this.clean();

				// INVISIBLE is recorded and cancels pending fades but posts nothing, so the actual
				// visibility stays as it was.
				if (visibility == View.VISIBLE) {
					this.fade.sendEmptyMessage(1);
				} else if (visibility == View.GONE) {
					this.fade.sendEmptyMessage(0);
				}
			}
		} else {
			super.setVisibility(visibility);
		}
	}

}
