/*
 * Declares the map operations a main screen core must offer: zooming, centering, padding, sharing,
 * and creating the radar overlay (MapOverlay) from the locations and display settings.
 */
package de.syrero.rain.core;

import android.os.Handler;

public interface IMainCore {

	void onZoom(boolean increase);

	de.syrero.rain.usa.MapOverlay createMap(double[][] locations,
									int locationIndex, Handler loadHandler, int loadingMax, int animationLength, boolean dynamicAnimationRate,
									int animationRate, float density, int orientation, int transparency, Handler mapHandler, boolean fromNotification,
									int animationSpeed, boolean viewingDirection, boolean showRadius);

	void setMapPadding(int left, int top, int right, int bottom);

	int getMaxZoom();

	void afterShare();

	double[] getCenter();

	void checkZoomButtons();

	de.syrero.rain.usa.ShareMap getShareMap(float labelHeight);

	void center(boolean checkForRestore);
}
