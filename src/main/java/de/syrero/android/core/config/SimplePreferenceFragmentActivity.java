/*
 * Hosts a preference fragment and lets the user step back through nested screens. pushScreen
 * records a screen to return to, and back or the action bar's home item pops it onto the fragment
 * and logs a "menu" event. Activity results go first to resultHandler, and permission results go
 * to the fragment.
 */
package de.syrero.android.core.config;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.MenuItem;

import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.ResultListeners;
import de.syrero.android.core.widget.SimpleFragmentActivity;

import java.util.ArrayList;

public class SimplePreferenceFragmentActivity extends SimpleFragmentActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback, ResultListeners {

	PreferenceFragmentCompat fragment;
	ResultListeners.ActivityResultListener	resultHandler;
	ArrayList<PreferenceScreen>	screenStack	= new ArrayList<PreferenceScreen>(1);

	public void setFragment(PreferenceFragmentCompat fragment) {
		this.fragment = fragment;
		// Drops screens stacked for an earlier fragment, so back never shows one of them on the
		// new fragment.
		this.screenStack.clear();
	}

	public void pushScreen(PreferenceScreen screen) {
		this.screenStack.add(screen);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super runs only when there is no handler or the handler returns false for this result.
		if (resultHandler == null || !resultHandler.handleResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Pops the last pushed screen; with an empty stack or no fragment, the activity closes as
		// usual.
		if (screenStack.size() > 0 && fragment != null) {
			final AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
			final Bundle b = new Bundle();
			b.putString("item_id", "back");
			tracker.logEvent("menu", b);
			PreferenceScreen s = screenStack.remove(screenStack.size() - 1);
			fragment.setPreferenceScreen(s);
		} else {
			// Default system behavior.
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home with an empty stack, and every other item, leave the switch and reach super.
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Go back to the previous preference screen, if any.
				if (screenStack.size() > 0 && fragment != null) {
					final AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
					final Bundle b = new Bundle();
					b.putString("item_id", "home");
					tracker.logEvent("menu", b);

					PreferenceScreen s = screenStack.remove(screenStack.size() - 1);
					fragment.setPreferenceScreen(s);

					// Signal that the menu event was consumed.
					return true;
				}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		// Forwards only when the fragment implements the callback; otherwise the result is
		// dropped, since super is never called here.
		if (fragment != null && fragment instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
