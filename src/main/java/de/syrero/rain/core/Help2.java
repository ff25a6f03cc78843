/*
 * Shows the help screen. Each topic row pairs a text label and an icon button with one click
 * listener. That listener either starts another activity (diagnosis, legal notice, more-apps link)
 * or calls showDialog with a numeric id. onCreateDialog turns that id into an AlertDialog: the
 * disclaimer, about box, notification hint, map or widget how-to, privacy settings, or the
 * animated general how-to, logging an analytics event as it builds each one. widgetId, chosen in
 * onCreate, decides which theme the widget how-to shows. The general how-to animates through the
 * shared handler and the two frame runnables, which stop once its image is no longer visible.
 */
package de.syrero.rain.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.android.core.widget.StateImageButton;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainServerClient;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.core.util.WidgetHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Help2 extends AppCompatActivity implements RainConstants {

	/**
	 * -1 means no widget. onCreate replaces it with the intent's realWidgetId or the first id from
	 * LocationUtil.getWidgetIds, and it stays -1 when neither exists; case 136 reads this widget's
	 * theme preferences.
	 */
	int widgetId = -1;
	float density;
	/**
	 * Assigned only near the end of onCreate, after the listeners are registered; this works
	 * because the listeners and onCreateDialog run only after onCreate has returned.
	 */
	AnalyticsTracker analytics;

	/**
	 * Shows a long snackbar on the outer view and logs a snackbar event, but only for code 134;
	 * every other code does nothing. The moreApps listener passes 134 when no activity can handle
	 * its VIEW intent.
	 */
	void showNotAvailableSnackbar(int code) {
		if (code == 134) {
			Snackbar.make(findViewById(AppResources.ViewIds.outer), AppResources.Strings.main_notAvailable, Snackbar.LENGTH_LONG).show();
			Bundle params = new Bundle();
			params.putString("item_id", "help_notAvailable");
			analytics.logEvent("snackbar", params);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		setContentView(AppResources.Layout.help2);

		// A realWidgetId extra takes priority; otherwise the first widget id found is used, e.g.
		// ids {12, 40} gives 12.
		Intent intent = getIntent();
		if (intent.hasExtra("realWidgetId"))
			widgetId = intent.getIntExtra("realWidgetId", -1);
		if (widgetId == -1) {
			int[] ids = LocationUtil.getWidgetIds(this, null);
			if (ids.length > 0) {
				widgetId = ids[0];
			}
		}

		TextView diagnoseTV = (TextView)findViewById(AppResources.ViewIds.help_diagnoseTV);
		StateImageButton diagnoseIB = (StateImageButton)findViewById(AppResources.ViewIds.help_diagnose);
		// Each topic has a text label and an icon button that share one listener, so tapping
		// either does the same thing.
		OnClickListener diagnoseListener = new OnClickListener() {
			public void onClick(View arg0) {
				Bundle params = new Bundle();
				params.putString("item_id", "help_diagnose");
				analytics.logEvent("click", params);
				Intent intent = new Intent(Help2.this, HelpDiagnose.class);
				startActivity(intent);
			}
		};
		diagnoseTV.setOnClickListener(diagnoseListener );
		diagnoseIB.setOnClickListener(diagnoseListener );

		TextView howtoTV = (TextView)findViewById(AppResources.ViewIds.help_howtoTV);
		StateImageButton howtoIB = (StateImageButton)findViewById(AppResources.ViewIds.help_howto);
		OnClickListener howtoListener = new OnClickListener() {
			public void onClick(View arg0) {
				// Opens the how-to dialog, whose creation also starts the two-frame image
				// animation.
				showDialog(31);
			}
		};
		howtoTV.setOnClickListener(howtoListener );
		howtoIB.setOnClickListener(howtoListener );

		TextView mapTV = (TextView)findViewById(AppResources.ViewIds.help_mapTV);
		StateImageButton mapIB = (StateImageButton)findViewById(AppResources.ViewIds.help_map);
		OnClickListener mapListener = new OnClickListener() {
			public void onClick(View arg0) {
				showDialog(8);
			}
		};
		mapTV.setOnClickListener(mapListener );
		mapIB.setOnClickListener(mapListener );

		TextView notificationTV = (TextView)findViewById(AppResources.ViewIds.help_notificationTV);
		StateImageButton notificationIB = (StateImageButton)findViewById(AppResources.ViewIds.help_notification);
		OnClickListener notificationListener = new OnClickListener() {
			public void onClick(View arg0) {
				showDialog(7);
			}
		};
		notificationTV.setOnClickListener(notificationListener );
		notificationIB.setOnClickListener(notificationListener );

		TextView widgetTV = (TextView)findViewById(AppResources.ViewIds.help_widgetTV);
		StateImageButton widgetIB = (StateImageButton)findViewById(AppResources.ViewIds.help_widget);
		OnClickListener widgetListener = new OnClickListener() {
			public void onClick(View arg0) {
				// Opens the widget help dialog, whose layout depends on the theme stored for
				// widgetId.
				showDialog(136);
			}
		};
		widgetTV.setOnClickListener(widgetListener );
		widgetIB.setOnClickListener(widgetListener );

		TextView moreappsTV = (TextView)findViewById(AppResources.ViewIds.help_moreAppsTV);
		StateImageButton moreappsIB = (StateImageButton)findViewById(AppResources.ViewIds.help_moreApps);
		OnClickListener moreAppsListener = new OnClickListener() {
			public void onClick(View arg0) {
				Bundle params = new Bundle();
				params.putString("item_id", "help_moreApps");
				analytics.logEvent("click", params);
				// The moreApps string is parsed as a URI and opened with ACTION_VIEW; if no app
				// handles it, startActivity throws and the snackbar is shown instead.
				String uri = getString(AppResources.Strings.moreApps);
				Intent moreapps = new Intent(Intent.ACTION_VIEW);
				moreapps.setData(Uri.parse(uri));
				try {
					startActivity(moreapps);
				} catch (ActivityNotFoundException e) {
					showNotAvailableSnackbar(134);
				}
			}
		};
		moreappsTV.setOnClickListener(moreAppsListener );
		moreappsIB.setOnClickListener(moreAppsListener );

		TextView infoTV = (TextView)findViewById(AppResources.ViewIds.help_infoTV);
		StateImageButton infoIB = (StateImageButton)findViewById(AppResources.ViewIds.help_info);
		OnClickListener infoListener = new OnClickListener() {
			public void onClick(View arg0) {
				showDialog(6);
			}
		};
		infoTV.setOnClickListener(infoListener );
		infoIB.setOnClickListener(infoListener );

		TextView privacyTV = (TextView)findViewById(AppResources.ViewIds.help_privacyTV);
		StateImageButton privacyIB = (StateImageButton)findViewById(AppResources.ViewIds.help_privacy);
		OnClickListener privacyListener = new OnClickListener() {
			public void onClick(View arg0) {
				showDialog(16);
			}
		};
		privacyTV.setOnClickListener(privacyListener );
		privacyIB.setOnClickListener(privacyListener );

		TextView disclaimerTV = (TextView)findViewById(AppResources.ViewIds.help_disclaimerTV);
		StateImageButton disclaimerIB = (StateImageButton)findViewById(AppResources.ViewIds.help_disclaimer);
		OnClickListener disclaimerListener = new OnClickListener() {
			public void onClick(View arg0) {
				showDialog(5);
			}
		};
		disclaimerTV.setOnClickListener(disclaimerListener );
		disclaimerIB.setOnClickListener(disclaimerListener );

		TextView legalTV = (TextView)findViewById(AppResources.ViewIds.help_legalTV);
		StateImageButton legalIB = (StateImageButton)findViewById(AppResources.ViewIds.help_legal);
		OnClickListener legalListener = new OnClickListener() {
			public void onClick(View arg0) {
				Bundle params = new Bundle();
				params.putString("item_id", "help_legal");
				analytics.logEvent("click", params);

				// SimpleFragmentActivity receives the fragment both as a Class extra and as its
				// class name string.
				Intent legal = new Intent(Help2.this, SimpleFragmentActivity.class);
				legal.putExtra("class", de.syrero.android.core.widget.LegalFragment.class);
				legal.putExtra("className", de.syrero.android.core.widget.LegalFragment.class.getName());
				startActivity(legal);
			}
		};
		legalTV.setOnClickListener(legalListener );
		legalIB.setOnClickListener(legalListener );

		analytics = AnalyticsTracker.getInstance(this);

		density = getResources().getDisplayMetrics().density;
	}

	/**
	 * Created in the field initializer with the activity, so it posts to the thread that built the
	 * activity; it runs the frame runnables below.
	 */
	Handler handler = new Handler();

	/**
	 * showFrame1 and showFrame2 post each other every 2000 ms, swapping howto_1 and howto_2. The
	 * loop ends by itself once howtoImage is no longer shown, e.g. after the dialog closes,
	 * because neither runnable then posts the next frame.
	 */
	Runnable showFrame1 =
			new Runnable() {
				public void run() {
					if (howtoImage != null && howtoImage.isShown()) {
						howtoImage.setImageResource(AppResources.DrawableRes.howto_1);
						handler.postDelayed(showFrame2, 2000);
					}
				}
			};

	Runnable showFrame2 =
			new Runnable() {
				public void run() {
					if (howtoImage != null && howtoImage.isShown()) {
						howtoImage.setImageResource(AppResources.DrawableRes.howto_2);
						handler.postDelayed(showFrame1, 2000);
					}
				}
			};

	/**
	 * Image of the most recently built how-to dialog; replaced each time case 31 inflates a new
	 * view.
	 */
	ImageView howtoImage;

	/**
	 * The platform caches the dialog returned for each id, so this runs once per id unless
	 * removeDialog drops it. The analytics events here therefore fire only when a dialog is first
	 * built, while case 31 removes itself and logs again each time. Unknown ids return null.
	 */
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 5:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(AppResources.Strings.main_disclaimer)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
						.setOnCancelListener(new OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).setTitle(AppResources.Strings.disclaimer).setIcon(AppResources.DrawableRes.ic_assignment_white_24dp);

				Bundle params = new Bundle();
				params.putString("item_id", "help_disclaimer");
				analytics.logEvent("dialog", params);

				return builder.create();
			case 6:
				builder = new AlertDialog.Builder(this);
				// The title is the app title plus the installed versionName; if the package lookup
				// fails, only the title is used and a warning is logged.
				String name = getText(RainUtil.getAppNameResource(this)).toString();
				try {
					name += " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Log.w("RainAlarm", e);
				}
				// The default provider name is the fallback when the server client reports no
				// provider.
				String defaultProvider = RainUtil.getDefaultProviderName(this);

				String provider = RainServerClient.getInstance(this).getProviderName();
				if (provider == null)
					provider = defaultProvider;

				// The about text is filled with the provider and the current year as four digits.
				SimpleDateFormat yf = new SimpleDateFormat("yyyy");
				builder.setMessage(String.format(getString(AppResources.Strings.help_aboutText), provider, yf.format(new Date())))
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
						.setOnCancelListener(new OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).setTitle(name).setIcon(AppResources.DrawableRes.ic_info_white_24dp);

				params = new Bundle();
				params.putString("item_id", "help_about");
				analytics.logEvent("dialog", params);

				return builder.create();

			case 7:
				SharedPreferences prefs = LocationHelper.getPreferences(this, null);
				// A missing notificationStyle counts as "0", which selects the slash variant of
				// the text; any other stored value selects help_noti2.
				String sStyle = prefs.getString("notificationStyle", "0");
				String notification;
				if (sStyle.equals("0")) {
					notification = String.format(getString(AppResources.Strings.help_noti2slash), getString(RainUtil.getAppNameResource(this)));
				} else {
					notification = String.format(getString(AppResources.Strings.help_noti2), getString(RainUtil.getAppNameResource(this)));
				}

				builder = new AlertDialog.Builder(this);
				builder.setMessage(notification)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
						.setOnCancelListener(new OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).setTitle(AppResources.Strings.config_alarm_notification).setIcon(AppResources.DrawableRes.ic_notifications_white_24dp);

				params = new Bundle();
				params.putString("item_id", "help_notification");
				analytics.logEvent("dialog", params);

				return builder.create();
			case 8:
				LayoutInflater inflater2 = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v2 = inflater2.inflate(AppResources.Layout.howto_map, null);

				builder = new AlertDialog.Builder(this);
				// The empty handlers are enough because AlertDialog dismisses itself when its
				// button is pressed or it is cancelled.
				builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				}).setTitle(AppResources.Strings.config_map).setIcon(AppResources.DrawableRes.ic_map_white_24dp).setView(v2);

				params = new Bundle();
				params.putString("item_id", "help_map");
				analytics.logEvent("dialog", params);

				return builder.create();
			case 16:
				LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view = factory.inflate(AppResources.Layout.privacy_dialog, null);
				TextView tv = (TextView)view.findViewById(AppResources.ViewIds.text);
				boolean isPlus = RainUtil.isPlusVersion(this);
				tv.setText(isPlus ? AppResources.Strings.main_privacyPolicyHint2_plus : AppResources.Strings.main_privacyPolicyHint2);
				CheckBox checkBox = (CheckBox)view.findViewById(AppResources.ViewIds.checkbox);
				checkBox.setText(AppResources.Strings.googleAnalyticsHint);

				// The checkbox starts from the googleAnalytics preference, false when unset. Each
				// toggle both saves the preference and switches analytics collection at once.
				final SharedPreferences prefs2 = LocationHelper.getPreferences(this, null);
				checkBox.setChecked(prefs2.getBoolean("googleAnalytics", false));
				checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SharedPreferences.Editor e = prefs2.edit();
						e.putBoolean("googleAnalytics", isChecked);
						e.apply();
						analytics.setCollectionEnabled(isChecked);
					}

				});

				builder = new AlertDialog.Builder(this);
				builder.setView(view).setNeutralButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						}).setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).setTitle(AppResources.Strings.main_privacyPolicy).setIcon(AppResources.DrawableRes.ic_verified_user_white_24dp);

				params = new Bundle();
				params.putString("item_id", "help_privacy");
				analytics.logEvent("dialog", params);

				return builder.create();
			case 31:
				// Logged with no parameters every time the how-to dialog is built.
				params = new Bundle();
				analytics.logEvent("tutorial_complete", params);

				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(AppResources.Layout.howto_dialog, null);
				((TextView)v.findViewById(AppResources.ViewIds.hint)).setText(AppResources.Strings.main_howto_general);
				// Frame 1 shows at once, and frame 2 follows after 2000 ms; from then on the
				// runnables keep alternating while the image is shown.
				howtoImage = (ImageView)v.findViewById(AppResources.ViewIds.image);
				howtoImage.setImageResource(AppResources.DrawableRes.howto_1);
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(showFrame2, 2000);

				builder = new AlertDialog.Builder(this);
				builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// removeDialog drops the cached dialog, so the next showDialog(31) builds
						// a fresh view, restarts the animation and logs again.
						removeDialog(31);
					}
				}).setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						removeDialog(31);
					}
				}).setTitle(AppResources.Strings.main_howto).setIcon(AppResources.DrawableRes.ic_lightbulb_outline_white_24dp).setView(v);

				return builder.create();
			case 136:
				LayoutInflater inflater3 = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Theme 3 is the default when the widget has no stored widgetTheme_type. Values
				// outside 0 to 3, e.g. 7, keep the gingerbread layout set before the checks.
				int layout;
				layout = AppResources.Layout.howto_widget_dialog_gingerbread;
				// 3 = material, 2 = holo, 1 = gingerbread, 0 = classic
				int widgetTheme = WidgetHelper.getWidgetPreferences(this, widgetId).getInt("widgetTheme_type", 3);

				if (widgetTheme == 3) {
					layout = AppResources.Layout.howto_widget_dialog_material;
				} else if (widgetTheme == 2) {
					layout = AppResources.Layout.howto_widget_dialog_holo;
				} else if (widgetTheme == 1) {
					layout = AppResources.Layout.howto_widget_dialog_gingerbread;
				} else if (widgetTheme == 0) {
					layout = AppResources.Layout.howto_widget_dialog_classic;
				}

				View v3 = inflater3.inflate(layout, null);

				builder = new AlertDialog.Builder(this);
				builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				}).setTitle(AppResources.Strings.help_widgetGenerally).setIcon(AppResources.DrawableRes.ic_widgets_white_24dp).setView(v3);

				params = new Bundle();
				params.putString("item_id", "help_widget");
				analytics.logEvent("dialog", params);

				return builder.create();
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate simply closes this screen.
		if (item.getItemId() == android.R.id.home) {
			Bundle params = new Bundle();
			params.putString("item_id", "home");
			analytics.logEvent("menu", params);

			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
