/*
 * Display callback: an image on success, or message text on failure.
 */
package de.syrero.android.core.server;

import android.widget.ImageView;
import android.widget.TextView;

public interface ResultView {
	void showImage(ImageView view);

	void showMessage(ImageView imageView, TextView tvMessage, String message);
}
