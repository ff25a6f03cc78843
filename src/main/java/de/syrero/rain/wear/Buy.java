package de.syrero.rain.wear;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.syrero.rain.R;
import de.syrero.rain.wear.util.ParallelAsyncTask;

/**
 * Shown by Main2 when the phone answers iap_wear with false. The watch does no billing itself: the
 * button asks the phone to open its purchase screen (WearLoader2.buyWear).
 */
public class Buy extends Activity implements WearConstants {

	TextView text;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buy);

		text = (TextView) findViewById(R.id.buy_text);

		findViewById(R.id.buy_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				new BuyWear().executeParallel();
			}
		});
	}

	/**
	 * Sends the request off the main thread, since finding the phone blocks.
	 */
	class BuyWear extends ParallelAsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final Void... params) {
			final WearLoader2 loader = WearLoader2.getInstance(Buy.this);
			try {
				loader.buyWear();
				return true;
			} catch (final WearLoader2.NoConnectionAvailableException2 e) {
				Log.w(TAG, "no wear connection available", e);
				return false;
			} finally {
				loader.close();
			}
		}

		@Override
		protected void onPostExecute(final Boolean sent) {
			if (sent) {
				text.setText(R.string.buy_sent);
			}
		}
	}
}
