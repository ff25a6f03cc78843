package de.syrero.rain;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device's main thread: runs the main looper's messages one at a time, in
 * order, with the clock going on as in real time, and puts the window focus where the window
 * manager does: on the activity's window while no dialog shows, else on the dialog.
 */
public class Device {
	private static final Map<View, Boolean> focus = new WeakHashMap<View, Boolean>();

	public static void run(Activity activity, long millis) throws InterruptedException {
		run(activity, millis, () -> false);
	}

	/**
	 * Runs until done holds, at most the given time; returns whether done holds.
	 */
	public static boolean run(Activity activity, long millis, BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (SystemClock.uptimeMillis() >= end)
				return false;
			focus(activity);
			for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
				looper.runOneTask();
				focus(activity);
			}
			Thread.sleep(5);
			ShadowSystemClock.advanceBy(Duration.ofMillis(5));
		}
		return true;
	}

	/**
	 * Leaves the activity as Android does at the end: its window loses the focus, then it is
	 * paused, stopped and destroyed (so nothing of it runs on into the next test).
	 */
	public static void end(ActivityController<? extends Activity> controller) {
		View decor = controller.get().getWindow().getDecorView();
		if (decor.getViewRootImpl() != null && Boolean.TRUE.equals(focus.get(decor)))
			((ShadowViewRootImpl) Shadow.extract(decor.getViewRootImpl())).callWindowFocusChanged(false);
		focus.remove(decor);
		controller.pause().stop().destroy();
	}

	private static void focus(Activity activity) {
		boolean dialog = false;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			dialog |= shown.isShowing();
		}
		View decor = activity.getWindow().getDecorView();
		Boolean wanted = !dialog && !activity.isFinishing();
		if (decor.getViewRootImpl() != null && !wanted.equals(focus.get(decor))) {
			focus.put(decor, wanted);
			((ShadowViewRootImpl) Shadow.extract(decor.getViewRootImpl())).callWindowFocusChanged(wanted);
		}
	}
}
