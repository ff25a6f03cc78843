// Stand-in for the wear support library's WatchViewStub: a FrameLayout that, once attached,
// inflates its app:roundLayout on a round screen and its app:rectLayout otherwise, then tells its
// listener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

	private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

	private final int rectLayout;
	private final int roundLayout;
	private boolean inflated;
	private OnLayoutInflatedListener listener;

	public WatchViewStub(Context context, AttributeSet attrs) {
		super(context, attrs);
		rectLayout = attrs.getAttributeResourceValue(APP_NS, "rectLayout", 0);
		roundLayout = attrs.getAttributeResourceValue(APP_NS, "roundLayout", 0);
	}

	public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
		this.listener = listener;
		if (inflated && listener != null)
			listener.onLayoutInflated(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (inflated)
			return;
		// The library's WatchViewStub learns whether the screen is round from the window insets it
		// is given; this stub reads the configuration when it is attached to the window.
		boolean round = getContext().getResources().getConfiguration().isScreenRound();
		int layout = round ? roundLayout : rectLayout;
		if (layout != 0)
			LayoutInflater.from(getContext()).inflate(layout, this, true);
		inflated = true;
		if (listener != null)
			listener.onLayoutInflated(this);
	}

	public interface OnLayoutInflatedListener {

		void onLayoutInflated(WatchViewStub stub);
	}
}
