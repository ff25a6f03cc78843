/*
 * Launches the Play Services place picker limited to the "latLngBounds" extra and tinted with the
 * app's primary colors, then passes its answer back to this activity's caller. The caller gets the
 * picker's own result and data, 5558 when the user backs out or the reply comes back under another
 * request code, and RESULT_CANCELED when the picker intent cannot be built or started.
 */
package de.syrero.rain.usa.config;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLngBounds;

import de.syrero.rain.core.AppResources;

public class FakePlacePicker extends AppCompatActivity {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 5558) {
			setResult(5558);
		} else {
			if (resultCode == RESULT_CANCELED) {
				resultCode = 5558;
			}

			setResult(resultCode, data);
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default result set before launching, so that finishing early without a reply still
		// reports 5558.
		setResult(5558);

		try {
			PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
			intentBuilder.setLatLngBounds((LatLngBounds) getIntent().getParcelableExtra("latLngBounds"));
			Intent intent = intentBuilder.build(this);
			intent.putExtra("primary_color", getResources().getColor(AppResources.ColorIds.primary));
			intent.putExtra("primary_color_dark", getResources().getColor(AppResources.ColorIds.primary_dark));

			startActivityForResult(intent, 5558);
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
