/*
 * Walks back through nested preference screens. screenStack holds the screens to return to, and
 * both the back key and the action bar's home item pop the top one onto the fragment. Each pop
 * logs a "menu" analytics event naming the key. With an empty stack or no fragment, both fall
 * through to default behaviour. Nothing here pushes screens, and setFragment does not clear the
 * stack.
 */
package de.syrero.android.core.config;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.MenuItem;

import de.syrero.android.core.CoreConstants;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.widget.SimpleFragmentActivity;

import java.util.ArrayList;

public class InvisiblePreferenceFragmentActivity extends SimpleFragmentActivity implements CoreConstants {

	PreferenceFragmentCompat fragment;
	ArrayList<PreferenceScreen>	screenStack	= new ArrayList<PreferenceScreen>(1);

	@Override
	public void onBackPressed() {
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

	public void setFragment(PreferenceFragmentCompat fragment) {
		this.fragment = fragment;
	}
	
}
