/*
 * Runs eight checks on a diagnostics screen (location, coverage, alarms, push messaging,
 * connectivity, storage, clock and update) and shows each as a status icon with optional advice
 * text. onResume, and refreshRunnable after any fix, first stops the running ResultViewTasks
 * through cancelTasks and then builds new ones in startChecks. Each task computes a Result and
 * reports through the shared StatusIconPresenter and updateProgressRunnable; the latter counts
 * finished tasks to fill the progress bar and reveal the contact bar. Tapping a row runs the first
 * fix action of that task's Result or shows its advice in a dialog. The contact button mails a
 * report built by buildDiagnosis from the finished results plus device and preference data, and
 * activities started by fixes come back through onActivityResult.
 */
package de.syrero.rain.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.server.Message2;
import de.syrero.android.core.server.Result;
import de.syrero.android.core.server.ResultView;
import de.syrero.android.core.server.ResultViewTask;
import de.syrero.android.core.server.ServerPing;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.DeviceInfo;
import de.syrero.android.core.util.HttpHelper;
import de.syrero.android.core.util.PermissionUtil;
import de.syrero.android.core.widget.ProgressBarDeterminate;
import de.syrero.geo.Mercator;
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.LicenseManager;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainServerClient;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.core.util.WidgetHelper;
import de.syrero.rain.usa.config.FakePlacePicker;
import de.syrero.rain.usa.config.MapMaps;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

/**
 * Diagnostic screen activity. It implements the permission-result callback so that the
 * fine-location request made by a fix action (request code 1122) can rerun the checks once it is
 * granted.
 */
public class HelpDiagnose extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, RainConstants {

    /**
     * Set in onCreate and shared by every click listener, dialog and snackbar on this screen for
     * event logging.
     */
    AnalyticsTracker analytics;

    /**
     * Preferences of the location with null id, read once in onCreate; the location check and
     * several fix actions read and write the automatic-location flag here.
     */
    SharedPreferences preferences;
    /**
     * Location ids captured once in onCreate; the check tasks iterate over these, so a location
     * added while the screen is open is only checked after the activity is recreated.
     */
    String[] locationIds;
    /**
     * Parallel to locationIds: the location task stores a reverse-geocoded locality and country
     * text at the same index for each valid location, and entries stay null otherwise.
     */
    String[] locationNames;

    /**
     * One presenter shared by all eight tasks for drawing the ok icon or the advice icon and text.
     */
    StatusIconPresenter statusIconPresenter;

    /**
     * Created while the activity is constructed on the main thread, so everything posted here
     * (refreshes, fix actions, progress updates, the delayed hide of the contact bar) runs on the
     * UI thread in posting order.
     */
    Handler handler = new Handler();

    /**
     * Filled from 0 to 8, one step per finished check; cancelTasks resets it to 0.
     */
    ProgressBarDeterminate progressBar = null;
    /**
     * Wraps the progress bar; shown while checks run and hidden by updateProgress once all eight
     * have finished.
     */
    View progressHolder = null;

    /**
     * Bar holding the contact button; it only slides in after every check has finished, so the
     * mailed report can include all task results.
     */
    View contactBar;
    View contactButton;

    /**
     * Each check owns a row view used as tap target, a status icon, an advice text and the task
     * that last filled them; the same four-field pattern repeats for the seven groups below.
     */
    View locationView;
    ImageView locationIcon;
    TextView locationDescription;
    /**
     * Replaced by a new task on every startChecks; the previous instance is cancelled first by
     * cancelTasks if it has not finished.
     */
    ResultViewTask locationTask;

    View coverageView;
    ImageView coverageIcon;
    TextView coverageDescription;
    ResultViewTask coverageTask;

    View alarmView;
    ImageView alarmIcon;
    TextView alarmDescription;
    ResultViewTask alarmTask;

    View gcmView;
    ImageView gcmIcon;
    TextView gcmDescription;
    ResultViewTask gcmTask;

    View connectivityView;
    ImageView connectivityIcon;
    TextView connectivityDescription;
    ResultViewTask connectivityTask;

    View widgetView;
    ImageView widgetIcon;
    TextView widgetDescription;
    ResultViewTask widgetTask;

    View timeView;
    ImageView timeIcon;
    TextView timeDescription;
    ResultViewTask timeTask;

    View updateView;
    ImageView updateIcon;
    TextView updateDescription;
    ResultViewTask updateTask;

    /**
     * Id of the location whose position a place-picker or map fix is choosing. The location task
     * sets it when it finds an invalid location, and onActivityResult reads it back for request
     * codes 5 and 6. Null is a valid value and selects the home preferences.
     */
    String pendingLocationId = null;

    /**
     * Restarts every check. Posted after fixes, permission grants and returns from settings;
     * callers remove pending copies first, so several triggers in one pass lead to a single
     * restart.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            cancelTasks();
            startChecks();
        }
    };

    /**
     * Handed to each task together with the handler; when run it recounts finished tasks and
     * updates the progress bar and contact bar.
     */
    Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Loaded on first use and reused for every later show and hide of the contact bar.
     */
    Animation slideInAnimation, slideOutAnimation;

    /**
     * Builds the plain-text mail body: a header, one line per finished task result, then device,
     * app, preference, widget, per-location and purchase key=value lines, and a footer. Any
     * exception ends the report where it happened, and the text gathered so far is still returned.
     */
    private String buildDiagnosis() {
        StringBuilder message = new StringBuilder();
        try {

            String subject = getText(AppResources.Strings.help_diagnosticMessage).toString();
            final String body = getText(AppResources.Strings.help_diagnosticData).toString();

            // Header and footer both use the localized subject and body texts, so the data block
            // is fenced by identical marker lines.
            message.append(subject + "\n\n---------- " + body + " ----------\n");

            // Only finished tasks are described; a task still running leaves no line, so a report
            // sent during a new round can lack rows.
            if (locationTask != null && locationTask.getStatus() == AsyncTask.Status.FINISHED) {
                message.append("\ndiag.locationTask=");
                message.append(ServerPing.describeResult(locationTask));
            }
            if (coverageTask != null && coverageTask.getStatus() == AsyncTask.Status.FINISHED) {
                message.append("\ndiag.coverageTask=");
                message.append(ServerPing.describeResult(coverageTask));
            }
            if (alarmTask != null && alarmTask.getStatus() == AsyncTask.Status.FINISHED) {
                message.append("\ndiag.alarmTask=");
                message.append(ServerPing.describeResult(alarmTask));
            }
            if (gcmTask != null && gcmTask.getStatus() == AsyncTask.Status.FINISHED) {
                message.append("\ndiag.gcmTask=");
                message.append(ServerPing.describeResult(gcmTask));
            }
            if (connectivityTask != null && connectivityTask.getStatus() == AsyncTask.Status.FINISHED) {
                message.append("\ndiag.connectivityTask=");
                message.append(ServerPing.describeResult(connectivityTask));
            }
            if (widgetTask != null && widgetTask.getStatus() == AsyncTask.Status.FINISHED) {
                message.append("\ndiag.widgetTask=");
                message.append(ServerPing.describeResult(widgetTask));
            }
            if (timeTask != null && timeTask.getStatus() == AsyncTask.Status.FINISHED) {
                message.append("\ndiag.timeTask=");
                message.append(ServerPing.describeResult(timeTask));
            }
            if (updateTask != null && updateTask.getStatus() == AsyncTask.Status.FINISHED) {
                message.append("\ndiag.updateTask=");
                message.append(ServerPing.describeResult(updateTask));
            }

            message.append("\n");

            // Local copy of the home preferences from the same lookup the field uses; all
            // unprefixed keys below come from it.
            SharedPreferences preferences = LocationHelper.getPreferences(this, null);

            Locale locale = Locale.getDefault();

            message.append("\ndevice.lang=");
            message.append(locale.getLanguage());
            message.append('_');
            message.append(locale.getCountry());

            message.append("\ndevice.android=");
            message.append(Build.VERSION.RELEASE);
            message.append("\ndevice.android.level=");
            message.append(RainUtil.getSdkVersion());
            message.append("\ndevice.model=");
            message.append(Build.MODEL);
            message.append("\ndevice.manufacturer=");
            message.append(Build.MANUFACTURER);
            message.append("\ndevice.brand=");
            message.append(Build.BRAND);
            // The device seed line is written only when a seed exists.
            String seed = RainUtil.getPackageName(this);
            if (seed != null) {
                message.append("\ndevice.seed=");
                message.append(seed);
            }
            // Lists every provider, enabled or not, because getProviders(false) does not filter; a
            // failure here is swallowed so the rest of the report is still built.
            try {
                LocationManager lm = (LocationManager) this.getSystemService(LOCATION_SERVICE);
                for (String provider : lm.getProviders(false)) {
                    message.append("\ndevice.location.");
                    message.append(provider);
                    message.append("=");
                    message.append(lm.isProviderEnabled(provider));
                }
            } catch (Exception e) {
                //NOP
            }
            // Fine-location permission is reported next to the provider switches, since a provider
            // can be on while the permission is missing and the reverse.
            message.append("\ndevice.location.");
            message.append("permission");
            message.append("=");
            message.append(PermissionUtil.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION"));
            message.append("\ndevice.timezone=");
            message.append(TimeZone.getDefault().getID());
            message.append("\ndevice.time=");
            message.append(System.currentTimeMillis());
            String launcher = RainUtil.getHomeActivityPackage(this);
            message.append("\ndevice.launcher=");
            message.append(launcher);
            message.append("\ndevice.cores=");
            message.append(DeviceInfo.getCpuCount());
            // Active network is printed as type-subtype numbers, or as the marker null2 when there
            // is no active network.
            message.append("\ndevice.connectivity=");
            ConnectivityManager cm =
                    (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null) {
                message.append("null2");
            } else {
                message.append(activeNetwork.getType());
                message.append("-");
                message.append(activeNetwork.getSubtype());
            }
            float density = getResources().getDisplayMetrics().density;
            message.append("\ndevice.density=");
            message.append(density);
            // Availability flag, followed by -compiledVersion,installedVersion when the installed
            // package can be read. If the package lookup throws, the catch runs before the dash is
            // written, so only the flag appears.
            message.append("\ndevice.googleplayservices=");
            message.append(RainUtil.isPlayServicesAvailable(this));
            try {
                int version = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                int realVersion = 0;
                realVersion = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
                message.append("-");
                message.append(version);
                message.append(",");
                message.append(realVersion);
            } catch (Throwable t) {
            }
            // Without a TelephonyManager both operator lines print null, because the SIM fallback
            // is the already-null network code.
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String codeNetwork = tm != null ? tm.getNetworkOperator() : null;

            message.append("\ndevice.mncmcc_network=");
            message.append(codeNetwork);
            String codeSim = tm != null ? tm.getSimOperator() : codeNetwork;
            message.append("\ndevice.mncmcc_sim=");
            message.append(codeSim);

            message.append("\n");

            // The reported package comes from RainUtil.getPackageNameOr with the real package name
            // as fallback, while the version is always looked up under the real package name and
            // stays unknown if that lookup fails.
            String packageName = getPackageName();
            String packageName2 = RainUtil.getPackageNameOr(this, packageName);
            message.append("\napp.package=");
            message.append(packageName2);

            String appVersion = "unknown";
            message.append("\napp.version=");
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
                appVersion = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            message.append(appVersion);
            message.append("\napp.externalStorage=");
            message.append(RainUtil.isExternalStorageAvailable(this));
            // Packs three flags into the low bits: 2 if not licensed, 1 if the signature is
            // invalid, and 4 below if the stored seed, parsed as octal, is odd.
            int seed2 = (RainUtil.isNotLicensed(this) ? 2 : 0) + (RainUtil.hasInvalidSignature(this) ? 1 : 0);
            String seed0 = preferences.getString("seed", null);
            if (seed0 != null) {
                // A stored seed that is not a valid octal number throws NumberFormatException
                // here, and the outer catch then ends the report at this point.
                seed2 += (Integer.parseInt(seed0, 8) % 2) != 0 ? 4 : 0;
            }
            // Adds a random power of two from 8 to 128; since it is at least 8, the three flag
            // bits survive. Example: not licensed (2) plus an odd seed (4) gives 6, and with
            // nextInt returning 2 the added value is 2^5 = 32, so app.seed=38.
            seed2 = (int) (seed2 + Math.pow(2, new Random().nextInt(5) + 3));
            message.append("\napp.seed=");
            message.append(seed2);
            // Current and previous registration ids are appended only when stored; regId1 is also
            // passed below to each location's useGcm check.
            String regId1 = preferences.getString("regId", null);
            if (regId1 != null) {
                message.append("\napp.seed2=");
                message.append(regId1);
            }
            String regId2 = preferences.getString("regId_previous", null);
            if (regId2 != null) {
                message.append("\napp.seed2old=");
                message.append(regId2);
            }
            message.append("\napp.analytics=");
            message.append(preferences.getBoolean("googleAnalytics", false));
            message.append("\n");

            // A missing key prints the default given to its getter, mostly -1 for numbers and
            // times, so -1 in the report means the value was never stored.
            message.append("\nlocationInterval=");
            message.append(preferences.getInt("locationInterval", 30));
            message.append("\nxytime_actual=");
            message.append(preferences.getLong("xytime_actual", -1));
            message.append("\nxytime_actual_before=");
            message.append(preferences.getLong("xytime_actual_before", -1));
            // xy holds longitude at index 0 and latitude at index 1, as the geocoder call in the
            // location task also shows.
            double[] xy = LocationUtil.queryCurrentLocation(this, null);
            message.append("\n");
            message.append("hasRealLocation");
            message.append("=");
            // A coordinate of 360.0 in either slot counts as no real location; hasGoodLocation
            // applies LocationUtil.isValidLocation, so a real but unusable position prints true
            // then false.
            message.append(xy[0] != 360.0 && xy[1] != 360.0);
            message.append("\n");
            message.append("hasGoodLocation");
            message.append("=");
            message.append(LocationUtil.isValidLocation(xy));
            message.append("\n");
            message.append("geofenceInterval");
            message.append("=");
            message.append(preferences.getInt("geofenceInterval", -1));
            message.append("\n");
            message.append("geofenceIntervalMin");
            message.append("=");
            message.append(preferences.getInt("geofenceIntervalMin", -1));
            message.append("\n");
            message.append("geofencePriority");
            message.append("=");
            message.append(preferences.getInt("geofencePriority", -1));
            message.append("\n");
            message.append("geofenceRadius");
            message.append("=");
            message.append(preferences.getFloat("geofenceRadius", -1));
            message.append("\n");
            message.append("geofenceStatus");
            message.append("=");
            message.append(preferences.getInt("geofenceStatus", -1));
            message.append("\n");
            message.append("geofenceStatusString");
            message.append("=");
            message.append(preferences.getString("geofenceStatusString", null));
            message.append("\n");
            message.append("geofenceRemoveStatus");
            message.append("=");
            message.append(preferences.getInt("geofenceRemoveStatus", -1));
            message.append("\n");
            message.append("geofenceRemoveStatusString");
            message.append("=");
            message.append(preferences.getString("geofenceRemoveStatusString", null));
            message.append("\n");
            message.append("location_force_old");
            message.append("=");
            message.append(preferences.getBoolean("location_force_old", false));
            message.append("\n");
            message.append("location_force_old2");
            message.append("=");
            message.append(preferences.getBoolean("location_force_old2", false));
            message.append("\n");
            message.append("location_main_automatic");
            message.append("=");
            message.append(preferences.getBoolean("location_main_automatic", true));
            message.append("\n");
            message.append("locationServiceState");
            message.append("=");
            message.append(preferences.getInt("locationServiceState", -1));

            message.append("\n");

            message.append("\n");
            message.append("animationLength");
            message.append("=");
            message.append(preferences.getInt("animationLength", -1));
            message.append("\n");
            message.append("dynamicAnimationRate");
            message.append("=");
            message.append(preferences.getBoolean("dynamicAnimationRate", true));
            message.append("\n");
            message.append("animationRate");
            message.append("=");
            message.append(preferences.getInt("animationRate", -1));
            message.append("\n");
            message.append("animationSpeed");
            message.append("=");
            message.append(preferences.getString("animationSpeed", null));
            message.append("\n");
            message.append("units2");
            message.append("=");
            // The unit default is the device's default unit system turned into a string, so a
            // missing key still prints a value.
            message.append(preferences.getString("units2", "" + RainUtil.getDefaultUnitSystem()));
            message.append("\n");
            message.append("map_type2");
            message.append("=");
            message.append(preferences.getString("map_type2", "3"));
            message.append("\n");
            message.append("transparency");
            message.append("=");
            message.append(preferences.getInt("transparency", 30));
            message.append("\n");
            message.append("viewingDirection");
            message.append("=");
            message.append(preferences.getBoolean("viewingDirection", true));
            message.append("\n");
            message.append("showRadius");
            message.append("=");
            message.append(preferences.getBoolean("showRadius", true));
            message.append("\n");
            message.append("zoomButtons");
            message.append("=");
            message.append(preferences.getBoolean("zoomButtons", false));
            message.append("\n");
            message.append("notificationStyle");
            message.append("=");
            message.append(preferences.getString("notificationStyle", "0"));
            message.append("\n");
            message.append("topBarVisible");
            message.append("=");
            message.append(preferences.getBoolean("topBarVisible", true));
            message.append("\n");

            // Last messages exchanged with the server are quoted as stored; a missing key prints
            // the literal text null.
            message.append("\nextra.clientMessage=");
            message.append(preferences.getString("clientMessage", "null"));
            message.append("\nextra.lastClientMessage=");
            message.append(preferences.getString("lastClientMessage", "null"));
            message.append("\nextra.serverMessage=");
            message.append(preferences.getString("serverMessage", "null"));
            message.append("\nextra.lastServerMessage=");
            message.append(preferences.getString("lastServerMessage", "null"));

            message.append("\n");
            message.append("extra.");
            message.append("gcm_firstSent");
            message.append("=");
            message.append(preferences.getLong("gcm_firstSent", -1));
            message.append("\n");
            message.append("extra.");
            message.append("gcm_firstReceived");
            message.append("=");
            message.append(preferences.getLong("gcm_firstReceived", -1));
            message.append("\n");
            message.append("extra.");
            message.append("gcm_lastSent");
            message.append("=");
            message.append(preferences.getLong("gcm_lastSent", -1));
            message.append("\n");
            message.append("extra.");
            message.append("gcm_lastSending");
            message.append("=");
            message.append(preferences.getLong("gcm_lastSending", -1));
            message.append("\n");
            message.append("extra.");
            message.append("gcm_lastReceived");
            message.append("=");
            message.append(preferences.getLong("gcm_lastReceived", -1));
            message.append("\nextra.error.gcm=");
            message.append(preferences.getString("gcm_error_last", "none"));
            message.append("\nextra.error.gcmMore=");
            message.append(preferences.getString("gcm_error_lastMore", "none"));
            message.append("\nextra.error.gcmParams=");
            message.append(preferences.getString("gcm_parameters", "none"));

            // Scheduling is flagged only when both times are stored and either the last scheduling
            // was less than 24 hours ago or the two times lie within 30 minutes of each other.
            long schedulingLast = preferences.getLong("schedulingLast", -1);
            long schedulingWhen = preferences.getLong("schedulingWhen", -1);
            boolean schedulingProblem = false;
            if (schedulingLast != -1 && schedulingWhen != -1) {
                // Example: schedulingLast two days ago and schedulingWhen 20 minutes after it fail
                // the first test, but |when - last| is 20 minutes, under 30, so the flag is true.
                // 24*3600*1000 = 86400000 ms still fits in an int.
                schedulingProblem = (System.currentTimeMillis() - schedulingLast < 24 * 3600 * 1000) || (Math.abs(schedulingWhen - schedulingLast) < 30 * 60 * 1000L);
            }
            message.append("\nextra.error.scheduling=");
            message.append(schedulingProblem);
            message.append("\nextra.error.schedulingWhen=");
            message.append(schedulingWhen);
            message.append("\nextra.error.schedulingLast=");
            message.append(schedulingLast);

            message.append("\nextra.error.http=");
            message.append(preferences.getString("errorHttp", "none"));
            message.append("\nextra.error.httpbeta=");
            message.append(preferences.getString("errorHttp_beta", "none"));

            message.append("\n");
            // One block per installed widget id, read from that widget's own preferences; 4 and 3
            // are printed when the widget has no stored theme.
            int[] widgetIds = WidgetHelper.getWidgetIds(this);
            for (int id : widgetIds) {
                message.append("\nwidgetid=");
                message.append(id);
                SharedPreferences customizationPreferences = WidgetHelper.getWidgetPreferences(this, id);
                message.append("\n");
                message.append("widgetTheme_bg");
                message.append("=");
                message.append(customizationPreferences.getInt("widgetTheme_bg", 4));
                message.append("\n");
                message.append("widgetTheme_type");
                message.append("=");
                message.append(customizationPreferences.getInt("widgetTheme_type", 3));

            }

            message.append("\n");
            // Fetched again instead of using the field, so the report also covers locations added
            // after onCreate.
            String[] locationIds = LocationUtil.getLocationIds(this);
            for (String locationId : locationIds) {
                SharedPreferences locationPreferences = LocationHelper.getPreferences(this, locationId);
                message.append("\nlocationid=");
                message.append(locationId);
                String name = LocationUtil.getName(this, locationId);
                message.append("\nname=");
                message.append(name);
                StringBuilder widgetsString = new StringBuilder();
                // Widget ids of the location come as an unordered set and are joined with a
                // trailing comma, so {3, 7} may print 7,3, and an empty set prints nothing after
                // the equals sign.
                Set<String> widgets = locationPreferences.getStringSet("widgets", Collections.<String>emptySet());
                for (String widget : widgets) {
                    widgetsString.append(widget);
                    widgetsString.append(",");
                }
                message.append("\n");
                message.append("widgets");
                message.append("=");
                message.append(widgetsString);
                message.append("\n");
                message.append("regIdMode");
                message.append("=");
                message.append(locationPreferences.getInt("regIdMode", -1));
                message.append("\n");
                message.append("regIdMode2");
                message.append("=");
                message.append(AlarmUtil.getAlarmState(this, locationId));
                message.append("\n");
                message.append("useGcm");
                message.append("=");
                message.append(AlarmUtil.needsRegistration(this, locationId, regId1));
                message.append("\n");
                message.append("alarm");
                message.append("=");
                message.append(locationPreferences.getBoolean("alarm", true));
                message.append("\n");
                message.append("alarmsEnabledTime");
                message.append("=");
                message.append(locationPreferences.getLong("alarmsEnabledTime", -1));
                message.append("\n");
                message.append("alarmsDisabledTime");
                message.append("=");
                message.append(locationPreferences.getLong("alarmsDisabledTime", -1));
                message.append("\n");
                message.append("radiusWidget");
                message.append("=");
                message.append(locationPreferences.getFloat("radiusWidget", -1));
                message.append("\n");
                message.append("sectorFrom");
                message.append("=");
                message.append(locationPreferences.getInt("sectorFrom", -1));
                message.append("\n");
                message.append("sectorTo");
                message.append("=");
                message.append(locationPreferences.getInt("sectorTo", -1));
                message.append("\n");
                message.append("interval");
                message.append("=");
                message.append(locationPreferences.getInt("interval", -1));
                message.append("\n");
                message.append("intervalDynamicNew");
                message.append("=");
                message.append(locationPreferences.getBoolean("intervalDynamicNew", true));
                message.append("\n");
                message.append("volumeStream2");
                message.append("=");
                message.append(locationPreferences.getString("volumeStream2", "0"));
                message.append("\n");
                message.append("zoomF");
                message.append("=");
                message.append(locationPreferences.getFloat("zoomF", -1));

                // Only enabled alarms are listed, one alarm= line each using AlarmData.toString.
                AlarmPrefs.AlarmData[] alarms = new AlarmPrefs(this, locationId).getAlarms();
                for (AlarmPrefs.AlarmData alarm : alarms) {
                    if (alarm.enabled) {
                        message.append("\n");
                        message.append("alarm");
                        message.append("=");
                        message.append(alarm.toString());
                    }
                }

                message.append("\n");
                message.append("extra.");
                message.append("lastAlarm");
                message.append("=");
                message.append(locationPreferences.getString("lastAlarm", "null"));
                message.append("\n");
                message.append("extra.");
                message.append("strength");
                message.append("=");
                message.append(locationPreferences.getInt("strength", 0));
                message.append("\n");
                message.append("extra.");
                message.append("strengthBefore");
                message.append("=");
                message.append(locationPreferences.getInt("strengthBefore", 0));
                message.append("\n");
                message.append("extra.");
                message.append("state");
                message.append("=");
                message.append(locationPreferences.getInt("state", -1));
                message.append("\n");
                message.append("extra.");
                message.append("stateBefore");
                message.append("=");
                message.append(locationPreferences.getInt("stateBefore", -1));
                message.append("\n");
                message.append("extra.");
                message.append("proximityNew");
                message.append("=");
                message.append(locationPreferences.getFloat("proximityNew", -1));
                message.append("\n");
                message.append("extra.");
                message.append("proximityBeforeNew");
                message.append("=");
                message.append(locationPreferences.getFloat("proximityBeforeNew", -1));
                message.append("\n");
                message.append("extra.");
                message.append("areaNew");
                message.append("=");
                message.append(locationPreferences.getFloat("areaNew", -1));
                message.append("\n");
                message.append("extra.");
                message.append("areaBeforeNew");
                message.append("=");
                message.append(locationPreferences.getFloat("areaBeforeNew", -1));
                message.append("\n");
                message.append("extra.");
                message.append("time");
                message.append("=");
                message.append(locationPreferences.getLong("time", -1));
                message.append("\n");
            }

            // In-App-Billing
            for (String productId : productIds) {
                // Each purchasable product gets its ownership flag from the iap_ key (default
                // false) and its last error from the iap_error_ key.
                message.append("\n");
                message.append("shop.");
                message.append(productId);
                message.append("=");
                message.append(preferences.getBoolean("iap_" + productId, false));
                message.append("\n");
                message.append("shop.error.");
                message.append(productId);
                message.append("=");
                message.append(preferences.getString("iap_error_" + productId, "null"));
            }
            message.append("\n");
            message.append("inventory.error");
            message.append("=");
            message.append(preferences.getString("iap_error_inventory", "null"));
            message.append("\n");

            message.append("\n");
            message.append("xbackgroundx");
            message.append("=");
            message.append(preferences.getString("xbackgroundx", ""));
            message.append("\n");
            message.append("xsharex");
            message.append("=");
            message.append(preferences.getString("xsharex", "") + "");

            message.append("\n---------- " + body + " ----------\n\n" + subject + " \n" + " \n" + " ");
        } catch (Exception e) {
            // The exception is reported and the partial text is logged; the caller still receives
            // what was built so far.
            Crashlytics.logException(e);
            Log.w("RainAlarm", "message " + message);
        }

        return message.toString();
    }

    /**
     * Stops unfinished checks, hides the contact bar and shows the reset progress bar. It needs
     * the views bound in onCreate, and it runs before every new round of checks and from onPause.
     */
    void cancelTasks() {
        // cancel(true) may interrupt a task blocked in a network or geocoder call; finished tasks
        // are left alone, so their results stay readable for the report.
        if (locationTask != null && locationTask.getStatus() != AsyncTask.Status.FINISHED) {
            locationTask.cancel(true);
        }
        if (coverageTask != null && coverageTask.getStatus() != AsyncTask.Status.FINISHED) {
            coverageTask.cancel(true);
        }
        if (alarmTask != null && alarmTask.getStatus() != AsyncTask.Status.FINISHED) {
            alarmTask.cancel(true);
        }
        if (gcmTask != null && gcmTask.getStatus() != AsyncTask.Status.FINISHED) {
            gcmTask.cancel(true);
        }
        if (connectivityTask != null && connectivityTask.getStatus() != AsyncTask.Status.FINISHED) {
            connectivityTask.cancel(true);
        }
        if (widgetTask != null && widgetTask.getStatus() != AsyncTask.Status.FINISHED) {
            widgetTask.cancel(true);
        }
        if (timeTask != null && timeTask.getStatus() != AsyncTask.Status.FINISHED) {
            timeTask.cancel(true);
        }
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        // The bar is set to GONE only after the slide-out animation's duration, so the animation
        // plays on a visible view first.
        if (contactBar.getVisibility() == View.VISIBLE) {
            if (slideOutAnimation == null) {
                slideOutAnimation = AnimationUtils.loadAnimation(HelpDiagnose.this, AppResources.AnimRes.slideout_bottom_short);
            }
            contactBar.startAnimation(slideOutAnimation);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contactBar.setVisibility(View.GONE);
                }
            }, slideOutAnimation.getDuration());
        }

        // Shown again at zero so the new round is visible; updateProgress hides it once all eight
        // tasks have finished.
        progressHolder.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    /**
     * Only request code 134 has an effect: a long snackbar on the outer view with the
     * not-available text, plus an analytics event. Other codes do nothing.
     */
    void showNotAvailable(int requestCode) {
        if (requestCode == 134) {
            Snackbar snackbar = Snackbar.make(findViewById(AppResources.ViewIds.outer), AppResources.Strings.main_notAvailable, Snackbar.LENGTH_LONG);
            snackbar.show();
            Bundle params = new Bundle();
            params.putString("item_id", "diagnose_notAvailable");
            analytics.logEvent("snackbar", params);
        }
    }

    /**
     * Binds every view, wires the contact button and sets the shared fields; the checks themselves
     * start in onResume, which follows onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the up arrow; a tap on it is handled in onOptionsItemSelected and finishes the
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(AppResources.Layout.help_diagnose);

        contactBar = findViewById(AppResources.ViewIds.contactBar);
        contactButton = findViewById(AppResources.ViewIds.contact);
        // Builds a mail intent whose subject is app name, version and device model, with the
        // buildDiagnosis report as body, generated at click time. It is offered through a chooser,
        // and with no app to take it the code 134 snackbar appears.
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("item_id", "contact");
                analytics.logEvent("click", params);

                // The version stays unknown if the package lookup fails.
                String versionName = "unknown";
                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionName = pi.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
                Intent feedbackMailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "feedback@forecast.example", null));
                feedbackMailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(RainUtil.getAppNameResource(HelpDiagnose.this)) + " " + versionName + " (" + Build.MODEL + ")");
                feedbackMailIntent.putExtra(Intent.EXTRA_TEXT, buildDiagnosis());
                try {
                    startActivity(Intent.createChooser(feedbackMailIntent, getText(AppResources.Strings.main_feedback)));
                } catch (ActivityNotFoundException e) {
                    showNotAvailable(134);
                }
            }
        });

        progressBar = (ProgressBarDeterminate) findViewById(AppResources.ViewIds.progressDeterminate);
        // Max of 8 matches the eight tasks counted in updateProgress; adding a check means
        // changing this value, the count and the progress == 8 test together.
        progressBar.setMax(8);
        progressHolder = findViewById(AppResources.ViewIds.progressHolder);

        locationView = findViewById(AppResources.ViewIds.diagnose_location);
        locationIcon = (ImageView) findViewById(AppResources.ViewIds.diagnose_location_icon);
        locationDescription = (TextView) findViewById(AppResources.ViewIds.diagnose_location_description);

        coverageView = findViewById(AppResources.ViewIds.diagnose_coverage);
        coverageIcon = (ImageView) findViewById(AppResources.ViewIds.diagnose_coverage_icon);
        coverageDescription = (TextView) findViewById(AppResources.ViewIds.diagnose_coverage_description);

        alarmView = findViewById(AppResources.ViewIds.diagnose_alarm);
        alarmIcon = (ImageView) findViewById(AppResources.ViewIds.diagnose_alarm_icon);
        alarmDescription = (TextView) findViewById(AppResources.ViewIds.diagnose_alarm_description);

        gcmView = findViewById(AppResources.ViewIds.diagnose_gcm);
        gcmIcon = (ImageView) findViewById(AppResources.ViewIds.diagnose_gcm_icon);
        gcmDescription = (TextView) findViewById(AppResources.ViewIds.diagnose_gcm_description);

        connectivityView = findViewById(AppResources.ViewIds.diagnose_connectivity);
        connectivityIcon = (ImageView) findViewById(AppResources.ViewIds.diagnose_connectivity_icon);
        connectivityDescription = (TextView) findViewById(AppResources.ViewIds.diagnose_connectivity_description);

        widgetView = findViewById(AppResources.ViewIds.diagnose_widget);
        widgetIcon = (ImageView) findViewById(AppResources.ViewIds.diagnose_widget_icon);
        widgetDescription = (TextView) findViewById(AppResources.ViewIds.diagnose_widget_description);

        timeView = findViewById(AppResources.ViewIds.diagnose_time);
        timeIcon = (ImageView) findViewById(AppResources.ViewIds.diagnose_time_icon);
        timeDescription = (TextView) findViewById(AppResources.ViewIds.diagnose_time_description);

        updateView = findViewById(AppResources.ViewIds.diagnose_update);
        updateIcon = (ImageView) findViewById(AppResources.ViewIds.diagnose_update_icon);
        updateDescription = (TextView) findViewById(AppResources.ViewIds.diagnose_update_description);

        // Assigned after the contact listener is attached; the listener only reads it when
        // clicked, which happens after onCreate returns.
        analytics = AnalyticsTracker.getInstance(this);

        preferences = LocationHelper.getPreferences(this, null);

        // locationNames is sized here to the same length, and both arrays keep that length while
        // the activity lives.
        locationIds = LocationUtil.getLocationIds(this);
        locationNames = new String[locationIds.length];

        statusIconPresenter = new StatusIconPresenter();
    }

    /**
     * Dialog 136 shows the advice text passed in the bundle; any other id goes to the framework.
     */
    @Nullable
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog result = null;

        switch (id) {
            case 136:
                final String text = bundle.getString("text");
                final String id2 = bundle.getString("id");

                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(text);
                // Both closing paths call removeDialog, so the next showDialog(136, ...) builds a
                // new dialog from the new bundle instead of reusing the old text.
                adb.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(136);
                    }
                });
                adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(136);
                    }
                });
                adb.setTitle(AppResources.Strings.main_advice);
                result = adb.create();

                // Logged once per created dialog, with the message title in the item id.
                Bundle params = new Bundle();
                params.putString("item_id", "resolve " + id2);
                analytics.logEvent("dialog", params);
                break;
            default:
                result = super.onCreateDialog(id, bundle);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow logs two menu events and closes the screen; other items fall through to
        // the default handling.
        if (item.getItemId() == android.R.id.home) {
            {
                Bundle params = new Bundle();
                params.putString("item_id", "home");
                analytics.logEvent("menu", params);
                analytics.logEvent("menu_home", params);
            }
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Leaving the screen stops running checks so they no longer update views or hit the network in
     * the background; onResume starts a fresh round.
     */
    @Override
    protected void onPause() {
        super.onPause();

        cancelTasks();
    }

    /**
     * Only request code 1122, the fine-location request made by the location fix, is handled; a
     * denial or an empty result leaves the screen unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1122: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With automatic location on, the location service is checked again now that
                    // permission exists, and then all checks rerun.
                    if (preferences.getBoolean("location_main_automatic", true)) {
                        LocationUtil.checkLocationService(this, "HelpDiagnose.permission");
                    }
                    handler.removeCallbacks(refreshRunnable);
                    handler.post(refreshRunnable);
                }
            }
        }
    }

    /**
     * Runs a new round each time the screen becomes visible. onActivityResult runs before this and
     * may also post refreshRunnable, which then cancels this round and starts another.
     */
    @Override
    protected void onResume() {
        super.onResume();

        cancelTasks();
        startChecks();
    }

    /**
     * Resets all eight rows to a loading state, then creates and starts one ResultViewTask per row
     * and binds each row's click listener to the new task. Listeners hold a task instance, which
     * is why they are rebound every round.
     */
    void startChecks() {
        // Icon, content description, text and visibility are reset on every row, so nothing from
        // the previous round remains while the new tasks run.
        locationIcon.setImageResource(AppResources.DrawableRes.ic_query_builder_white_24dp);
        coverageIcon.setImageResource(AppResources.DrawableRes.ic_query_builder_white_24dp);
        alarmIcon.setImageResource(AppResources.DrawableRes.ic_query_builder_white_24dp);
        gcmIcon.setImageResource(AppResources.DrawableRes.ic_query_builder_white_24dp);
        connectivityIcon.setImageResource(AppResources.DrawableRes.ic_query_builder_white_24dp);
        widgetIcon.setImageResource(AppResources.DrawableRes.ic_query_builder_white_24dp);
        timeIcon.setImageResource(AppResources.DrawableRes.ic_query_builder_white_24dp);
        updateIcon.setImageResource(AppResources.DrawableRes.ic_query_builder_white_24dp);

        String description = getString(AppResources.Strings.main_loading);

        locationIcon.setContentDescription(description);
        coverageIcon.setContentDescription(description);
        alarmIcon.setContentDescription(description);
        gcmIcon.setContentDescription(description);
        connectivityIcon.setContentDescription(description);
        widgetIcon.setContentDescription(description);
        timeIcon.setContentDescription(description);
        updateIcon.setContentDescription(description);

        locationDescription.setText(null);
        coverageDescription.setText(null);
        alarmDescription.setText(null);
        gcmDescription.setText(null);
        connectivityDescription.setText(null);
        widgetDescription.setText(null);
        timeDescription.setText(null);
        updateDescription.setText(null);

        locationDescription.setVisibility(View.GONE);
        coverageDescription.setVisibility(View.GONE);
        alarmDescription.setVisibility(View.GONE);
        gcmDescription.setVisibility(View.GONE);
        connectivityDescription.setVisibility(View.GONE);
        widgetDescription.setVisibility(View.GONE);
        timeDescription.setVisibility(View.GONE);
        updateDescription.setVisibility(View.GONE);

        // Location check. It reports automatic mode off, missing permission, GPS or network
        // provider off, invalid locations and a stale home position; the row is ok only when none
        // apply.
        locationTask = new ResultViewTask(locationIcon, locationDescription, handler, statusIconPresenter, updateProgressRunnable) {
            @Override
            protected Result computeResult(Void... params) {
                List<Message2> messages = new LinkedList<>();
                final boolean automatic = preferences.getBoolean("location_main_automatic", true);
                // With automatic mode off, the fix turns it back on. The permission, GPS and
                // network checks below are then skipped because each starts with !automatic.
                if (!automatic) {
                    messages.add(new Message2("automatic", getString(AppResources.Strings.diagnose_location_automatic_error), new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putBoolean("location_main_automatic", true);
                            edit.apply();
                        }
                    }));
                }
                // The permission fix asks for fine location with code 1122; the answer arrives in
                // onRequestPermissionsResult.
                final boolean permission = !automatic || PermissionUtil.hasPermission(HelpDiagnose.this, "android.permission.ACCESS_FINE_LOCATION");
                if (!permission) {
                    messages.add(new Message2("permission", getString(AppResources.Strings.diagnose_location_permission_error), new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.requestPermissions(HelpDiagnose.this,
                                    new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                                    1122);
                        }
                    }));
                }
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                // Both provider fixes open the location source settings with request code 0; on
                // return, onActivityResult checks the location service and refreshes.
                final boolean gps = !automatic || LocationHelper.isProviderEnabled(lm, LocationManager.GPS_PROVIDER);
                if (!gps) {
                    messages.add(new Message2("gps", getString(AppResources.Strings.diagnose_location_gps_error), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 0);
                            } catch (ActivityNotFoundException e) {
                                showNotAvailable(134);
                            }
                        }
                    }));
                }
                final boolean network = !automatic || LocationHelper.isProviderEnabled(lm, LocationManager.NETWORK_PROVIDER);
                if (!network) {
                    messages.add(new Message2("network", getString(AppResources.Strings.diagnose_location_network_error), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 0);
                            } catch (ActivityNotFoundException e) {
                                showNotAvailable(134);
                            }
                        }
                    }));
                }
                // validAll becomes false if any location is invalid, home or not; homeValid tracks
                // only the null id.
                boolean validAll = true;

                // English locale, so the names stored in locationNames come out in English
                // whatever the device language.
                Geocoder geocoder = new Geocoder(HelpDiagnose.this, Locale.ENGLISH);

                boolean homeValid = true;
                for (int i = 0; i < locationIds.length; i++) {
                    final String locationId = locationIds[i];
                    double[] xy = LocationUtil.queryCurrentLocation(HelpDiagnose.this, locationId);
                    boolean valid = LocationUtil.isValidLocation(xy);
                    validAll = validAll && valid;

                    // A null location id is treated as the home location here and in
                    // onActivityResult.
                    if (locationId == null) {
                        homeValid = valid;
                    }

                    // Three cases. A non-home location, or the home location in manual mode, gets
                    // a fix that opens a place picker. The home location in automatic mode asks
                    // the location service for a new fix instead. A valid location is
                    // reverse-geocoded when a geocoder exists.
                    if (!valid && (locationId != null || !automatic)) {
                        // With several invalid locations the last one wins here. Its message is
                        // inserted at index 0, so the first actionable message, which a row tap
                        // runs, belongs to that same location.
                        pendingLocationId = locationId;
                        messages.add(0, new Message2("valid " + locationId, String.format(getString(AppResources.Strings.diagnose_location_valid_error), LocationUtil.getName(HelpDiagnose.this, locationId)), new Runnable() {
                            @Override
                            public void run() {
                                // Picker bounds start at the country location and include two
                                // points from Mercator.destinationPoint at distance 150 with
                                // bearings 45 and 225. The arrays are longitude first, so LatLng
                                // takes index 1 and then 0.
                                double[] country = LocationHelper.getCountryLocation(HelpDiagnose.this);
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(new LatLng(country[1], country[0]));
                                double[] northEast = Mercator.destinationPoint(country, 150, 45);
                                builder.include(new LatLng(northEast[1], northEast[0]));
                                double[] southWest = Mercator.destinationPoint(country, 150, 225);
                                builder.include(new LatLng(southWest[1], southWest[0]));

                                // Request code 6; onActivityResult opens the map instead if the
                                // picker comes back cancelled.
                                Intent intent = new Intent(HelpDiagnose.this, FakePlacePicker.class);
                                intent.putExtra("latLngBounds", builder.build());
                                startActivityForResult(intent, 6);
                            }
                        }));
                    } else if (!valid && locationId == null && automatic) {
                        // Home location invalid in automatic mode: no message is added, only a
                        // location service check. validAll still makes the row show advice, but a
                        // tap has no action to run for this case.
                        LocationHelper.checkLocationService(HelpDiagnose.this, true, "HelpDiagnose.notValid");
                    } else if (valid && Geocoder.isPresent()) {
                        try {
                            // Geocoder takes latitude then longitude, hence xy[1], xy[0]. Only the
                            // first address is used, a missing locality or country prints as null
                            // in the text, and an IOException leaves the name null.
                            final List<Address> fromLocation = geocoder.getFromLocation(xy[1], xy[0], 1);
                            if (fromLocation != null && fromLocation.size() > 0) {
                                Address address = fromLocation.get(0);
                                locationNames[i] = address.getLocality() + ", " + address.getCountryName();
                            }
                        } catch (IOException e) {
                            //NOP
                        }
                    }
                }

                // Freshness is only checked in automatic mode with a valid home position;
                // otherwise it counts as fresh.
                boolean fresh = true;
                if (automatic && homeValid) {
                    long xytime = preferences.getLong("xytime_actual", -1);
                    // The age limit is 24 hours in milliseconds. With no stored time xytime is -1,
                    // the difference exceeds the limit, and the position counts as stale.
                    fresh = System.currentTimeMillis() - xytime < 24 * 3600 * 1000;
                    if (!fresh) {
                        messages.add(new Message2("fresh", getString(AppResources.Strings.diagnose_location_fresh_error), new Runnable() {
                            @Override
                            public void run() {
                                LocationHelper.checkLocationService(HelpDiagnose.this, true, "HelpDiagnose.refresh");
                            }
                        }));
                    }
                }

                // Manual mode alone makes this row show advice, even when every location is valid.
                return new Result(permission && gps && network && automatic && validAll && fresh, messages);
            }
        };
        // Started right after construction; the row listener below is bound to this instance.
        locationTask.execute();
        locationView.setOnClickListener(new TaskClickListener("locationTask", locationTask));

        // Coverage check on each location's stored state. States -2 and -4 each produce a
        // text-only message with no action, so tapping the row shows the advice in dialog 136.
        coverageTask = new ResultViewTask(coverageIcon, coverageDescription, handler, statusIconPresenter, updateProgressRunnable) {
            @Override
            protected Result computeResult(Void... params) {
                List<Message2> messages = new LinkedList<>();
                boolean coverage = true;
                for (final String locationId : locationIds) {
                    final SharedPreferences preferences = LocationHelper.getPreferences(HelpDiagnose.this, locationId);
                    final int state = preferences.getInt("state", -1);
                    if (state == -2) {
                        String oor = LocationUtil.getName(HelpDiagnose.this, locationId) + ": " + getString(AppResources.Strings.strength_2);
                        messages.add(new Message2("oor", oor, getString(AppResources.Strings.diagnose_coverage_oor_resolve)));
                        coverage = false;
                    } else if (state == -4) {
                        // For state -4 the server's own message is preferred; an empty or missing
                        // one falls back to the generic text.
                        String message = preferences.getString("serverMessage", null);
                        if (message == null || message.length() == 0) {
                            message = getString(AppResources.Strings.diagnose_coverage_ooo_error);
                        }
                        message = LocationUtil.getName(HelpDiagnose.this, locationId) + ": " + message;
                        messages.add(new Message2("ooo", message, getString(AppResources.Strings.diagnose_coverage_ooo_resolve)));
                        coverage = false;
                    }
                }
                return new Result(coverage, messages);
            }
        };
        coverageTask.execute();
        coverageView.setOnClickListener(new TaskClickListener("coverageTask", coverageTask));

        // Alarm check per location: alarms switched off, no alarms defined, none enabled, a radius
        // below the minimum, or no alarm ever received. Each finding marks the row; the first four
        // come with fix actions.
        alarmTask = new ResultViewTask(alarmIcon, alarmDescription, handler, statusIconPresenter, updateProgressRunnable) {
            @Override
            protected Result computeResult(Void... params) {
                List<Message2> messages = new LinkedList<>();
                boolean alarm = true;
                for (final String locationId : locationIds) {
                    SharedPreferences preferences = LocationHelper.getPreferences(HelpDiagnose.this, locationId);
                    final boolean alarmEnabled = preferences.getBoolean("alarm", true);
                    // Disabled alarms skip every other test for that location, because the
                    // remaining checks sit inside if (alarmEnabled).
                    if (!alarmEnabled) {
                        String msg = LocationUtil.getName(HelpDiagnose.this, locationId) + ": " + getString(AppResources.Strings.diagnose_alarm_enabled_error);
                        // LocationRunnable carries the id of the location the fix applies to.
                        messages.add(new Message2("enabled " + locationId, msg, new LocationRunnable(locationId) {
                            @Override
                            public void run() {
                                SharedPreferences preferences = LocationHelper.getPreferences(HelpDiagnose.this, locationId);
                                SharedPreferences.Editor edit = preferences.edit();
                                edit.putBoolean("alarm", true);
                                // Re-enabling clears the stored enable and disable times and the
                                // snooze hint, then schedules a new check for the location.
                                edit.remove("alarmsEnabledTime");
                                edit.remove("alarmsDisabledTime");
                                edit.remove("snoozeHint");
                                edit.apply();
                                AlarmUtil.scheduleCheck(HelpDiagnose.this, locationId, "HelpDiagnose.alarmEnable");
                            }
                        }));
                        alarm = false;
                    }
                    if (alarmEnabled) {
                        AlarmPrefs.AlarmData[] alarms = new AlarmPrefs(HelpDiagnose.this, locationId).getAlarms();
                        if (alarms.length == 0) {
                            String msg = LocationUtil.getName(HelpDiagnose.this, locationId) + ": " + getString(AppResources.Strings.diagnose_alarm_none_error);
                            messages.add(new Message2("alarms==0 " + locationId, msg, new LocationRunnable(locationId) {
                                @Override
                                public void run() {
                                    new AlarmPrefs(HelpDiagnose.this, locationId).addDefaults();
                                }
                            }));
                            alarm = false;
                        } else {
                            // enabledOne is true if any alarm is enabled, and tooSmall if any
                            // alarm, enabled or not, has a radius under the minimum. The radius
                            // warning only appears when at least one alarm is enabled, because it
                            // sits in the else branch.
                            float minRadius = RainUtil.getMinRadius(HelpDiagnose.this);
                            boolean enabledOne = false;
                            boolean tooSmall = false;
                            for (AlarmPrefs.AlarmData alarmData : alarms) {
                                enabledOne = enabledOne || alarmData.enabled;
                                tooSmall = tooSmall || alarmData.radius < minRadius;
                            }
                            if (!enabledOne) {
                                String msg = LocationUtil.getName(HelpDiagnose.this, locationId) + ": " + getString(AppResources.Strings.diagnose_alarm_allEnabled_error);
                                messages.add(new Message2("oneEnabled " + locationId, msg, new LocationRunnable(locationId) {
                                    @Override
                                    public void run() {
                                        AlarmPrefs alarmPrefs = new AlarmPrefs(HelpDiagnose.this, locationId);
                                        AlarmPrefs.AlarmData[] alarmsX = alarmPrefs.getAlarms();
                                        // Without the full alarms feature, only the alarm named by
                                        // config_alarm_close is enabled; with it, every alarm is.
                                        // Each changed alarm is saved on its own.
                                        boolean availableAll = LicenseManager.isFeatureValidAll(HelpDiagnose.this, "alarms");
                                        for (AlarmPrefs.AlarmData alarmData : alarmsX) {
                                            if (availableAll || alarmData.name != null && alarmData.name.equals(getString(AppResources.Strings.config_alarm_close))) {
                                                alarmData.enabled = true;
                                                alarmPrefs.save(alarmData, false);
                                            }
                                        }
                                    }
                                }));
                                alarm = false;
                            } else if (tooSmall) {
                                String msg = LocationUtil.getName(HelpDiagnose.this, locationId) + ": " + getString(AppResources.Strings.config_radius_small);
                                messages.add(new Message2("oneRadiusTooSmall " + locationId, msg, new LocationRunnable(locationId) {
                                    @Override
                                    public void run() {
                                        float minRadius = RainUtil.getMinRadius(HelpDiagnose.this);
                                        AlarmPrefs alarmPrefs = new AlarmPrefs(HelpDiagnose.this, locationId);
                                        AlarmPrefs.AlarmData[] alarmsX = alarmPrefs.getAlarms();
                                        boolean availableAll = LicenseManager.isFeatureValidAll(HelpDiagnose.this, "alarms");
                                        for (AlarmPrefs.AlarmData alarmData : alarmsX) {
                                            if (availableAll || alarmData.name != null && alarmData.name.equals(getString(AppResources.Strings.config_alarm_close))) {
                                                // Only alarms below the minimum are raised to it,
                                                // with the same license rule as above; with minimum
                                                // 5, radius 2 becomes 5 and radius 8 is left alone.
                                                if (alarmData.radius < minRadius) {
                                                    alarmData.radius = minRadius;
                                                    alarmPrefs.save(alarmData, false);
                                                }
                                            }
                                        }
                                    }
                                }));
                                alarm = false;
                            }
                        }
                        // A location that never stored lastAlarm gets advice text only, without an
                        // action.
                        String lastAlarm = preferences.getString("lastAlarm", null);
                        if (lastAlarm == null) {
                            String msg = LocationUtil.getName(HelpDiagnose.this, locationId) + ": " + getString(AppResources.Strings.diagnose_alarm_received_error);
                            messages.add(new Message2("lastAlarm " + locationId, msg, getString(AppResources.Strings.diagnose_alarm_received_resolve)));
                            alarm = false;
                        }
                    }
                }
                return new Result(alarm, messages);
            }
        };
        alarmTask.execute();
        alarmView.setOnClickListener(new TaskClickListener("alarmTask", alarmTask));

        // Push messaging check: notifications allowed, a registration id present, and at least one
        // message received, judged by the gcm_firstReceived key existing.
        gcmTask = new ResultViewTask(gcmIcon, gcmDescription, handler, statusIconPresenter, updateProgressRunnable) {
            @Override
            protected Result computeResult(Void... params) {
                List<Message2> messages = new LinkedList<>();
                boolean gcm = true;
                final boolean notificationsEnabled = ServerPing.areNotificationsEnabled2(HelpDiagnose.this);
                if (!notificationsEnabled) {
                    messages.add(new Message2("allowed", getString(AppResources.Strings.diagnose_gcm_allowed_error), new Runnable() {
                        @Override
                        public void run() {
                            openAppSettings();
                        }
                    }));
                    gcm = false;
                }
                String registrationId = RainServerClient.getInstance(HelpDiagnose.this).getRegistrationId();
                if (registrationId == null || registrationId.length() == 0) {
                    // Without a registration id, the last client message gives the reason; if none
                    // is stored, gcm_problem is filled with the not-available text. This text
                    // becomes the dialog advice.
                    String message = preferences.getString("clientMessage", null);
                    if (message == null || message.length() == 0) {
                        message = String.format(getString(AppResources.Strings.gcm_problem), getString(AppResources.Strings.main_notAvailable));
                    }
                    messages.add(new Message2("regId", getString(AppResources.Strings.diagnose_gcm_regId_error), message));
                    gcm = false;
                }
                if (!preferences.contains("gcm_firstReceived")) {
                    messages.add(new Message2("received", getString(AppResources.Strings.diagnose_gcm_received_error), getString(AppResources.Strings.diagnose_alarm_received_resolve)));
                    gcm = false;
                }
                return new Result(gcm, messages);
            }
        };
        gcmTask.execute();
        gcmView.setOnClickListener(new TaskClickListener("gcmTask", gcmTask));

        // Connectivity check. The image server is pinged only if the first ping succeeded, and a
        // ping that returns false without throwing marks the row but adds no message, so tapping
        // it shows nothing.
        connectivityTask = new ResultViewTask(connectivityIcon, connectivityDescription, handler, statusIconPresenter, updateProgressRunnable) {
            @Override
            protected Result computeResult(Void... params) {
                List<Message2> messages = new LinkedList<>();
                boolean connectivity = true;
                try {
                    connectivity = ServerPing.pingSslServer("https://app.forecast.example/Proxy/Proxy?a=ping");
                } catch (IOException e) {
                    connectivity = false;
                    String message = String.format(getString(AppResources.Strings.diagnose_connectivity_server_error), e.getMessage());
                    // The message carries the exception; e.getMessage() may be null, and then the
                    // formatted text reads null.
                    messages.add(new Message2("server", message, getString(AppResources.Strings.diagnose_connectivity_server_resolve), e));
                }
                if (connectivity) {
                    try {
                        connectivity = ServerPing.pingImageServer("http://images.forecast.example/tiles/g2hd/z6/1_2/10_21.png");
                    } catch (IOException e) {
                        connectivity = false;
                        String message = String.format(getString(AppResources.Strings.diagnose_connectivity_server_error), e.getMessage());
                        messages.add(new Message2("image", message, getString(AppResources.Strings.diagnose_connectivity_server_resolve), e));
                    }
                }
                return new Result(connectivity, messages);
            }
        };
        connectivityTask.execute();
        connectivityView.setOnClickListener(new TaskClickListener("connectivityTask", connectivityTask));

        // Storage row: its finding carries the storage hint and an action that opens this app's
        // settings page.
        widgetTask = new ResultViewTask(widgetIcon, widgetDescription, handler, statusIconPresenter, updateProgressRunnable) {
            @Override
            protected Result computeResult(Void... params) {
                List<Message2> messages = new LinkedList<>();
                boolean externalStorage = RainUtil.isExternalStorageAvailable(HelpDiagnose.this);
                if (!externalStorage) {
                    messages.add(new Message2("external", getString(AppResources.Strings.main_externalStorageHint), new Runnable() {
                        @Override
                        public void run() {
                            openAppSettings();
                        }
                    }));
                }
                return new Result(externalStorage, messages);
            }
        };
        widgetTask.execute();
        widgetView.setOnClickListener(new TaskClickListener("widgetTask", widgetTask));

        // Clock check against the server's time; the fix opens date settings with request code 7,
        // whose result only queues a refresh.
        timeTask = new ResultViewTask(timeIcon, timeDescription, handler, statusIconPresenter, updateProgressRunnable) {
            @Override
            protected Result computeResult(Void... params) {
                List<Message2> messages = new LinkedList<>();
                boolean time = ServerPing.pingServer("http://app.forecast.example/Proxy/Proxy?a=ping");
                if (!time) {
                    messages.add(new Message2("time", getString(AppResources.Strings.diagnose_time_error), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startActivityForResult(new Intent("android.settings.DATE_SETTINGS"), 7);
                            } catch (ActivityNotFoundException e) {
                                showNotAvailable(134);
                            }
                        }
                    }));
                }
                return new Result(time, messages);
            }
        };
        timeTask.execute();
        timeView.setOnClickListener(new TaskClickListener("timeTask", timeTask));

        updateTask = new ResultViewTask(updateIcon, updateDescription, handler, statusIconPresenter, updateProgressRunnable) {
            @Override
            protected Result computeResult(Void... params) {
                List<Message2> messages = new LinkedList<>();
                // Update check; the fix opens the store page whose address is read from play_plus
                // or play_basic, chosen by RainUtil.isPlusVersion.
                boolean upToDate = HttpHelper.isUpToDate(HelpDiagnose.this, "RainAlarm");
                if (!upToDate) {
                    messages.add(new Message2("update", getString(AppResources.Strings.diagnose_update_error), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Intent tryMarket = new Intent(Intent.ACTION_VIEW);
                                final int play = RainUtil.isPlusVersion(HelpDiagnose.this) ? AppResources.Strings.play_plus : AppResources.Strings.play_basic;
                                tryMarket.setData(Uri.parse(getString(play)));

                                startActivity(tryMarket);
                            } catch (ActivityNotFoundException e) {
                                showNotAvailable(134);
                            }
                        }
                    }));
                }
                return new Result(upToDate, messages);
            }
        };
        updateTask.execute();
        updateView.setOnClickListener(new TaskClickListener("updateTask", updateTask));
    }

    /**
     * Counts finished tasks, 0 to 8, and shows the count on the bar. At 8 the contact bar slides
     * in if hidden and the progress holder goes away; the GONE test keeps repeated calls at 8 from
     * restarting the animation.
     */
    void updateProgress() {
        int progress = locationTask != null && locationTask.getStatus() == AsyncTask.Status.FINISHED ? 1 : 0;
        progress += coverageTask != null && coverageTask.getStatus() == AsyncTask.Status.FINISHED ? 1 : 0;
        progress += alarmTask != null && alarmTask.getStatus() == AsyncTask.Status.FINISHED ? 1 : 0;
        progress += gcmTask != null && gcmTask.getStatus() == AsyncTask.Status.FINISHED ? 1 : 0;
        progress += connectivityTask != null && connectivityTask.getStatus() == AsyncTask.Status.FINISHED ? 1 : 0;
        progress += widgetTask != null && widgetTask.getStatus() == AsyncTask.Status.FINISHED ? 1 : 0;
        progress += timeTask != null && timeTask.getStatus() == AsyncTask.Status.FINISHED ? 1 : 0;
        progress += updateTask != null && updateTask.getStatus() == AsyncTask.Status.FINISHED ? 1 : 0;

        progressBar.setProgress(progress);
        if (progress == 8) {
            if (contactBar.getVisibility() == View.GONE) {
                if (slideInAnimation == null) {
                    slideInAnimation = AnimationUtils.loadAnimation(this, AppResources.AnimRes.slidein_bottom_short);
                }
                contactBar.setVisibility(View.VISIBLE);
                contactBar.startAnimation(slideInAnimation);
            }

            progressHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the system details page for this app in a new task kept out of history and recents; if
     * no activity can take the intent, the not-available snackbar shows.
     */
    void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showNotAvailable(134);
        }
    }

    /**
     * Handles returns from fix actions: 0 location settings, 5 map, 6 place picker, 7 date
     * settings. Every refresh here first removes a pending copy of refreshRunnable.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 0: {
                // Returning from location settings rechecks the location service in automatic mode
                // and always reruns the checks.
                if (preferences.getBoolean("location_main_automatic", true)) {
                    LocationUtil.checkLocationService(this, "HelpDiagnose.locationSource");
                }
                handler.removeCallbacks(refreshRunnable);
                handler.post(refreshRunnable);
            }
            break;
            case 5:
            case 6: {
                // a cancelled place picker opens the map instead; result 5558 is treated as cancelled without doing so
                boolean open = false;
                if (requestCode == 6) {
                    open = resultCode == RESULT_CANCELED;
                    if (resultCode == 5558) resultCode = RESULT_CANCELED;
                }
                // Edits the preferences of pendingLocationId as set by the location task; a null
                // id selects the home preferences.
                SharedPreferences.Editor editor = LocationHelper.getPreferences(this, pendingLocationId).edit();
                boolean save = (resultCode == RESULT_OK);
                // A saved position turns automatic mode off for that location; every other
                // outcome, including a cancel that opens the map, writes it back as on.
                editor.putBoolean("location_main_automatic", !save);
                // Cancelled picker: the flag is applied first, then the map opens with request
                // code 5, and its result comes back through this same case.
                if (open) {
                    editor.apply();
                    startActivityForResult(new Intent(this, MapMaps.class), 5);
                } else {
                    if (save) {
                        // The map returns coordinates as strings and attribution is cleared; the
                        // picker result goes through Double.toString and keeps its attributions
                        // text when present. An OK result without an intent saves only the flag.
                        if (requestCode == 5 && intent != null) {
                            editor.putString("latitude_new", intent.getStringExtra("latitude_new"));
                            editor.putString("longitude_new", intent.getStringExtra("longitude_new"));
                            editor.putString("attribution", null);
                        } else if (requestCode == 6 && intent != null) {
                            Place place = PlacePicker.getPlace(this, intent);
                            LatLng location = place.getLatLng();
                            editor.putString("latitude_new", Double.toString(location.latitude));
                            editor.putString("longitude_new", Double.toString(location.longitude));
                            CharSequence attributions = place.getAttributions();
                            editor.putString("attribution", attributions != null ? attributions.toString() : null);
                        }
                    }

                    editor.apply();
                    // Only a saved result with data tells LocationUtil about the change and
                    // refreshes; a plain cancel just applies the flag.
                    if (save && intent != null) {
                        LocationUtil.getInstance(this).locationChanged(HelpDiagnose.this, pendingLocationId);
                        handler.removeCallbacks(refreshRunnable);
                        handler.post(refreshRunnable);
                    }
                }
            }
            break;
            // Returning from date settings reruns the checks so the clock row reflects any change.
            case 7: {
                handler.removeCallbacks(refreshRunnable);
                handler.post(refreshRunnable);
            }
        }
    }

    /**
     * Row click handler bound to one task instance; it logs the click under itemId and acts on
     * that task's result.
     */
    class TaskClickListener implements View.OnClickListener {
        String itemId;
        ResultViewTask task;

        public TaskClickListener(String itemId, ResultViewTask task) {
            this.itemId = itemId;
            this.task = task;
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored, and not logged, until the task has finished.
            if (task == null || task.getStatus() != AsyncTask.Status.FINISHED) return;
            Bundle params = new Bundle();
            params.putString("item_id", itemId);
            analytics.logEvent("click", params);

            Result result = task.result;
            // A result without messages, as for an ok row, ends the tap here.
            if (result == null || result.messages == null || result.messages.size() <= 0)
                return;

            // the first message with an action is run; otherwise the first text is shown in a dialog
            String message = null;
            String id2 = null;
            boolean action = false;
            for (int i = 0; i < result.messages.size() && !action; i++) {
                Message2 message2 = result.messages.get(i);
                // Fix actions are posted rather than run inline, so they run on the main thread
                // after this click returns.
                if (message2.action != null) {
                    handler.post(message2.action);
                    action = true;
                } else if (message2.subtitle != null && message == null) {
                    // Only the first text-only subtitle is kept, with its title for the dialog's
                    // analytics id.
                    message = message2.subtitle;
                    id2 = message2.title;
                }
            }
            // With no action the text goes to dialog 136; if the messages have neither actions nor
            // subtitles, nothing appears.
            if (!action && message != null) {
                Bundle bundle = new Bundle();
                bundle.putString("text", message);
                bundle.putString("id", id2);
                showDialog(136, bundle);
            }

            // The refresh is posted after the action on the same handler, so the action runs first
            // and the new round sees its effect. Actions that open another screen are followed by
            // onPause cancelling that round and onResume starting another.
            if (action) {
                handler.removeCallbacks(refreshRunnable);
                handler.post(refreshRunnable);
            }
        }
    }

    /**
     * Draws results for every task: a tinted check icon for ok, and a tinted warning icon plus the
     * advice text for problems.
     */
    class StatusIconPresenter implements ResultView {

        @Override
        public void showImage(ImageView imageView) {
            imageView.setImageDrawable(RainUtil.applyTint(getResources().getDrawable(AppResources.DrawableRes.ic_check_box_white_24dp), 0x7F00FF00));
            imageView.setContentDescription(getString(android.R.string.ok));
        }

        @Override
        public void showMessage(ImageView imageView, TextView textView, String message) {
            imageView.setImageDrawable(RainUtil.applyTint(getResources().getDrawable(AppResources.DrawableRes.ic_report_problem_white_24dp), 0x7FFFA500));
            imageView.setContentDescription(getString(AppResources.Strings.main_advice));
            // Null or empty text leaves the description hidden, as startChecks set it, so only the
            // warning icon shows.
            if (message != null && message.length() > 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(message);
            }
        }

    }

    /**
     * Base for fix actions tied to one location; the anonymous subclasses read locationId from
     * this field.
     */
    abstract class LocationRunnable implements Runnable {
        String locationId = null;

        public LocationRunnable(String locationId) {
            this.locationId = locationId;
        }
    }

}
