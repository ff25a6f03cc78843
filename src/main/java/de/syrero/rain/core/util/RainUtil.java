/*
 * Static helpers for the app. Distance limits, conversions and unit names depend on the "units2"
 * preference, and when it is unset they follow the locale default from getDefaultUnitSystem. Rain
 * ratings and chances are formatted according to the "notificationStyle" preference. Date formats
 * are built lazily under the class lock and shared. The signature checks scan the package's
 * signatures for a fixed string, and checkSignatureFailure and checkUsageCounter share a counter
 * stored in base 3 under the "def" preference. The remaining helpers tint drawables and bitmaps
 * and play vibration patterns.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.widget.ImageButton;

import com.google.android.gms.common.Fix;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.provider.Attributions;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.DeviceInfo;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.AppResources.Strings;
import de.syrero.rain.usa.MainMaps2;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Contains util methods.
 */

public class RainUtil extends DeviceInfo implements RainConstants
{

   /**
    * Appended to a literal prefix in both signature checks, and each signature's character form is
    * searched for the combined string.
    */
   private static String signatureHash = "caa453b48577de886247db17f905ca0ae0cc58";

   /**
    * The units preference is stored as a string, so a non-integer value makes parseInt throw. For
    * system 1 the result equals 22.5 × 1.609344, so toUserUnits shows it as 22.5. Otherwise the
    * result is 35.
    */
   public static float getMaxRadius(Context context)
   {
      if (Integer.parseInt(LocationHelper.getPreferences(context, null).getString("units2", "" + RainUtil.getDefaultUnitSystem())) == 1)
         return 36.21024f;
      else
         return 35f;
   }

   /**
    * Follows the same preference rule as getMaxRadius. For system 1, 4.828032 = 3 × 1.609344,
    * which toUserUnits shows as 3. Otherwise the result is 5.
    */
   public static float getMinRadius(Context context)
   {
      if (Integer.parseInt(LocationHelper.getPreferences(context, null).getString("units2", "" + RainUtil.getDefaultUnitSystem())) == 1)
         return 4.828032f;
      else
         return 5f;
   }

   /**
    * For system 1, 16.093441 is just above 10 × 1.609344, so toUserUnits shows it as 10. Otherwise
    * the result is 15.
    */
   public static float getDefaultRadius(Context context)
   {
      if (Integer.parseInt(LocationHelper.getPreferences(context, null).getString("units2", "" + RainUtil.getDefaultUnitSystem())) == 1)
         return 16.093441f;
      else
         return 15f;
   }

   /**
    * For system 1, 241.4016 = 150 × 1.609344, which toUserUnits shows as 150. Otherwise the result
    * is 250.
    */
   public static float getMaxRange(Context context)
   {
      if (Integer.parseInt(LocationHelper.getPreferences(context, null).getString("units2", "" + RainUtil.getDefaultUnitSystem())) == 1)
         return 241.4016f;
      else
         return 250f;
   }

   /**
    * Created once by getDateFormat and then shared by every caller.
    */
   private static DateFormat dateFormat;

   /**
    * The class lock makes concurrent first calls build a single instance. The English locale keeps
    * day and month names fixed whatever the device language, and utcZone comes from the inherited
    * types.
    */
   public static DateFormat getDateFormat()
   {
      synchronized (RainUtil.class)
      {
         if (dateFormat == null)
            dateFormat = new DelegatingDateFormat(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH), utcZone);

         return dateFormat;
      }
   }

   private static DateFormat hourMinuteFormat;

   /**
    * Four-digit hours and minutes, for example 14:05 becomes "1405". It is built and shared the
    * same way as getDateFormat and uses the same zone.
    */
   public static DateFormat getHourMinuteFormat()
   {
      synchronized (RainUtil.class)
      {
         if (hourMinuteFormat == null)
            hourMinuteFormat = new DelegatingDateFormat(new SimpleDateFormat("HHmm", Locale.ENGLISH), utcZone);

         return hourMinuteFormat;
      }
   }

   /**
    * Only Wi-Fi, Ethernet and WiMAX count as fast. Mobile or any other type returns false, and so
    * does having no service or no active network.
    */
   public static boolean isConnectedToFastNetwork(Context mContext)
   {
      ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connManager == null)
         return false;
      NetworkInfo info = connManager.getActiveNetworkInfo();
      if (info == null)
         return false;
      if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET || info.getType() == ConnectivityManager.TYPE_WIMAX)
         return true;

      return false;
   }

   public static boolean isPlusVersion(Context context)
   {
      return hasPlusSuffix(context);
   }

   public static boolean canUseFineLocation(Context context)
   {
      // Fine location needs both the plus package and a valid licence.
      return isPlusVersion(context) && LicenseManager.getInstance(context).isFine(context);
   }

   private static DateFormat timeFormat;

   /**
    * The context is read only on the first call. Later calls return the cached format, so a change
    * to the device's time settings is not picked up while the class stays loaded.
    */
   public static DateFormat getTimeFormat(Context context)
   {
      synchronized (RainUtil.class)
      {
         if (timeFormat == null)
            timeFormat = new DelegatingDateFormat(android.text.format.DateFormat.getTimeFormat(context));

         return timeFormat;
      }
   }

   public static int getAppNameResource(Context context)
   {
      // Chooses the app name string from the same package-suffix test as isPlusVersion.
      return isPlusVersion(context) ? Strings.app_name_plus : Strings.app_name;
   }

   public static String getPackageName(Context context)
   {
      // Returns the inherited getDeviceUuid value, not the context's package name.
      // getPackageNameOr gives the package name.
      return getDeviceUuid(context);
   }

   public static void checkSignatureFailure(Context context)
   {
      // Starts as true and is cleared only when some signature contains verifyString. A package
      // that cannot be read therefore counts as wrong.
      boolean wrongSignature = true;
      {
         String verifyString = "de19efe76ae80a962753f95e549d30bda9d14bedb698817" + signatureHash;

         PackageManager packageManager = context.getPackageManager();

         try
         {
            for (Signature signature : Fix.getSignatures(packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES))) // get apk
            // signature
            {
               if (signature.toCharsString().indexOf(verifyString) >= 0)
               {
                  wrongSignature = false;
                  break;
               }
            }
         }
         catch (PackageManager.NameNotFoundException ignored)
         {
         }
      }

      // Passing needs a matching signature and also TileCache reporting its rain directory.
      boolean signatureValid = !wrongSignature && TileCache.getInstance(context).hasRainDir();

      if (!signatureValid)
      {
         AnalyticsTracker.getInstance(context).logEvent("sig_failed", (Bundle) null);

         SharedPreferences preferences = LocationHelper.getPreferences(context, null);

         int time;

         try
         {
            // The counter is kept as a base-3 string. When the key is missing, the default "120"
            // in base 3 is 1·9 + 2·3 + 0 = 15. Content that is not valid base 3 throws and falls
            // back to the same 15.
            time = Integer.parseInt(preferences.getString("def", "" + 120), 3);
         }
         catch (NumberFormatException ignored)
         {
            time = Integer.parseInt("" + 120, 3);
         }

         SharedPreferences.Editor editor = preferences.edit();
         // Writes the incremented value back in base 3. For example 15 becomes 16, stored as
         // "121". Such small values make checkUsageCounter return true afterwards.
         editor.putString("def", Integer.toString(time + 1, 3));
         editor.apply();

      }
   }

   public static boolean hasInvalidSignature(Context context)
   {
      // Performs the same scan as checkSignatureFailure but writes nothing and does not consult
      // TileCache. The result is true on a mismatch or an unreadable package.
      String verifyString = "de19efe76ae80a962753f95e549d30bda9d14bedb698817" + signatureHash;

      PackageManager packageManager = context.getPackageManager();

      boolean wrongSignature = true;

      try
      {
         for (Signature signature : Fix.getSignatures(packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES))) // get apk
         // signature
         {
            if (signature.toCharsString().indexOf(verifyString) >= 0)
            {
               wrongSignature = false;
               break;
            }
         }
      }
      catch (PackageManager.NameNotFoundException ignored)
      {
      }

      return wrongSignature;
   }

   public static boolean isNotLicensed(Context context)
   {
      return !TileCache.getInstance(context).hasRainDir();
   }

   public static boolean checkUsageCounter(Context context)
   {
      SharedPreferences preferences = LocationHelper.getPreferences(context, null);

      int time;

      try
      {
         // The default "1000011" in base 3 is 729 + 3 + 1 = 733. A missing key therefore reports
         // true right away, and nothing is written.
         time = Integer.parseInt(preferences.getString("def", "1000011"), 3);
      }
      catch (NumberFormatException ignored)
      {
         time = Integer.parseInt("1000011", 3);
      }

      // The result is true for exactly 733 or for anything below 151. In those cases the counter
      // is left as it is.
      boolean sigMismatch = time == 733 || time < 151;

      if (!sigMismatch)
      {
         SharedPreferences.Editor editor = preferences.edit();

         int newTime = time + 1;

         // The increment steps over 733, so counting up from a passing value never lands on a
         // value that reports true.
         if (newTime == 733)
            newTime++;

         editor.putString("def", Integer.toString(newTime, 3));
         editor.apply();
      }

      return sigMismatch;
   }

   /**
    * True when the shared external storage is mounted for reading and writing.
    */
   public static boolean isExternalStorageAvailable(Context context)
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Returns the character form of the package's first signature, or null when it has none or
    * the package cannot be read.
    */
   public static String getSignature(Context context)
   {
      try
      {
         Signature[] signatures = Fix.getSignatures(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES));
         return signatures == null || signatures.length == 0 ? null : signatures[0].toCharsString();
      }
      catch (PackageManager.NameNotFoundException e)
      {
         return null;
      }
   }

   /**
    * The copyright texts of all radar data providers, each once, joined by commas.
    */
   public static String getDefaultProviderName(Context context)
   {
      ArrayList<String> names = new ArrayList<>();
      for (Attributions.Copyright copyright : Attributions.loadProviders(context, false, AppResources.ArrayIds.providers))
      {
         if (!names.contains(copyright.copyright))
            names.add(copyright.copyright);
      }
      return TextUtils.join(", ", names);
   }

   public static boolean hasTouchscreen(Context context)
   {
      return hasSystemFeature2(context, "android.hardware.touchscreen");
   }

   /**
    * Returns the restored state, or null when its fragments fail to unparcel: a screen's
    * super.onCreate runs once, since a second call would find the fragments already attached.
    */
   public static Bundle readableState(Bundle savedInstanceState)
   {
      try
      {
         if (savedInstanceState != null)
            savedInstanceState.getParcelable("android:support:fragments");
         return savedInstanceState;
      }
      catch (NullPointerException | BadParcelableException e)
      {
         return null;
      }
   }

   public static Class getMainActivityClass(Context context)
   {
      if (isPlusVersion(context))
         try
         {
            // Plus packages load their own main screen by name, and fall back to the shared
            // MainMaps2 when that class is absent.
            return Class.forName("de.syrero.rain.usa.plus.MainMaps2");
         }
         catch (ClassNotFoundException e)
         {
            return MainMaps2.class;
         }
      else
         return MainMaps2.class;
   }

   private static boolean hasPlusSuffix(Context context)
   {
      return context.getPackageName().endsWith(".plus");
   }

   public static String getPackageNameOr(Context context, String packageName)
   {
      // A null argument gives the running package's own name.
      return packageName == null ? context.getPackageName() : packageName;
   }

   /**
    * Locale country codes other than "US", "UK" and "GB" give the metric system (0).
    */
   public static int getDefaultUnitSystem()
   {
      // An empty country code also yields 0.
      String country = Locale.getDefault().getCountry().toUpperCase();

      if (country.equals("US") || country.equals("UK") || country.equals("GB"))
         return 1;
      else
         return 0;
   }

   /**
    * A null vibrator or an unknown type does nothing. Types 1 and 2 give one pulse of times × 50
    * or times × 200 ms. Types 3 and 4 need times of at least 1, since they write pattern[0] and
    * pattern[1].
    */
   public static void vibratePattern(Vibrator vibrator, int times, int type)
   {
      if (vibrator != null)
         if (type == 1)
            vibrator.vibrate(times * 50);
         else if (type == 2)
            vibrator.vibrate(times * 200);
         else if (type == 3)
         {
            // Android patterns alternate delay and on-time, starting with a delay. For example
            // times = 2 gives {0, 50, 300, 50}: two 50 ms pulses with 300 ms between them.
            long[] pattern = new long[times * 2];

            pattern[0] = 0;
            pattern[1] = 50;

            for (int i = 1; i < times; i++)
            {
               pattern[2 * i] = 300;
               pattern[2 * i + 1] = 50;
            }

            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(pattern, -1);
         }
         else if (type == 4)
         {
            // Built like type 3 but with 200 ms pulses and 400 ms gaps. For example times = 2
            // gives {0, 200, 400, 200}.
            long[] pattern = new long[times * 2];

            pattern[0] = 0;
            pattern[1] = 200;

            for (int i = 1; i < times; i++)
            {
               pattern[2 * i] = 400;
               pattern[2 * i + 1] = 200;
            }

            vibrator.vibrate(pattern, -1);
         }
   }

   public static float toUserUnits(Context mContext, float kilometres)
   {
      int unitsSystem = Integer.parseInt(LocationHelper.getPreferences(mContext, null).getString("units2", "" + getDefaultUnitSystem()));

      switch (unitsSystem)
      {
         case 1:
            // Divides by the kilometres in one mile. For example 16.093441 becomes about 10.0.
            // Every other system value returns the input unchanged.
            return kilometres / 1.609344f;

         default:
            return kilometres;
      }
   }

   public static String getUnitLabel(Context mContext)
   {
      // Only systems 0 and 1 have a label. Any other stored value returns null.
      int unitsSystem = Integer.parseInt(LocationHelper.getPreferences(mContext, null).getString("units2", "" + getDefaultUnitSystem()));

      switch (unitsSystem)
      {
         case 0:
            return mContext.getText(Strings.unit_km).toString();

         case 1:
            return mContext.getText(Strings.unit_miles).toString();

         default:
            return null;
      }
   }

   /**
    * For Russian, picks one of three plural forms from the last digit of distance. The forms are:
    * 1 → singular; 2–4 → second form; 0, 5–9 or last two digits from 5 to 20 → third form. Only the digits
    * after the decimal separator are examined when one is present. distance must then be an
    * integer string, or parseInt throws.
    */
   public static String getUnitName(Context mContext, String distance)
   {
      int unitsSystem = Integer.parseInt(LocationHelper.getPreferences(mContext, null).getString("units2", "" + getDefaultUnitSystem()));

      // The check compares the app's language resource, not the device locale, with "ru".
      if (!mContext.getText(Strings.language).toString().equals("ru"))
         switch (unitsSystem)
         {
            case 0:
               return mContext.getText(Strings.unitLong_km).toString();

            case 1:
               return mContext.getText(Strings.unitLong_miles).toString();

            default:
               return null;
         }
      else
      {
         int id = -1;

         // The separator comes from the default locale, matching how the distance string is
         // expected to have been formatted.
         String decimalSeparator = "" + new DecimalFormatSymbols().getDecimalSeparator();

         int sepPos = distance.indexOf(decimalSeparator);

         if (sepPos >= 0)
            distance = distance.substring(sepPos + 1);

         int distanceInt = Integer.parseInt(distance);

         switch (unitsSystem)
         {
            case 0:
               // The third-form test runs first, so 11 to 14 take the third form before the
               // endsWith checks. For example "11" has 11 % 100 in the range 5 to 20, so it takes
               // the third form. "21" ends in 1 and takes the singular, and "23" takes the second
               // form.
               if (distance.endsWith("0") || distanceInt % 100 >= 5 && distanceInt % 100 <= 20 || distance.endsWith("5") || distance.endsWith("6") || distance.endsWith("7") || distance.endsWith("8") || distance.endsWith("9"))
                  id = Strings.unitLong_km3;
               else
                  if (distance.endsWith("2") || distance.endsWith("3") || distance.endsWith("4"))
                     id = Strings.unitLong_km2;
                  else
                     if (distance.endsWith("1"))
                        id = Strings.unitLong_km;
               break;

            case 1:
               if (distance.endsWith("0") || distanceInt % 100 >= 5 && distanceInt % 100 <= 20 || distance.endsWith("5") || distance.endsWith("6") || distance.endsWith("7") || distance.endsWith("8") || distance.endsWith("9"))
                  id = Strings.unitLong_miles3;
               else
                  if (distance.endsWith("2") || distance.endsWith("3") || distance.endsWith("4"))
                     id = Strings.unitLong_miles2;
                  else
                     if (distance.endsWith("1"))
                        id = Strings.unitLong_miles;
               break;

            default:
               return null;
         }

         return mContext.getText(id).toString();
      }
   }

   public static String formatRainRating(Context mContext, double rainRating)
   {
      // Values below 10 are raised to 10, so the shortest out-of-ten display is 1.
      if (rainRating < 10.0)
         rainRating = 10.0;
      if (LocationHelper.getPreferences(mContext, null).getString("notificationStyle", "0").equals("0"))
         return percentFormat.format(Math.round(rainRating / 10) >= 10 ? 10.0 : rainRating / 10) + "/10";
      else
         return percentFormat.format(rainRating) + "%";
   }

   public static String formatRainRatingClamped(Context mContext, double rainRating)
   {
      // The floor is 0.5 here, so small ratings still show as a fraction of ten, for example 4
      // becomes 0.4.
      if (rainRating < 0.5)
         rainRating = 0.5;
      if (LocationHelper.getPreferences(mContext, null).getString("notificationStyle", "0").equals("0"))
      {
         NumberFormat f;
         double r;

         // Values below 1 out of ten use ratioFormat, which is inherited like percentFormat.
         // Larger values share the cap at 10 from formatRainRating.
         if (rainRating / 10 < 1.0)
         {
            f = ratioFormat;
            r = rainRating / 10;
         }
         else if (Math.round(rainRating / 10) >= 10)
         {
            f = percentFormat;
            r = 10;
         }
         else
         {
            f = percentFormat;
            r = rainRating / 10;
         }

         return f.format(r) + "/10";
      }
      else
         return percentFormat.format(rainRating) + "%";
   }

   public static String formatRainChance(Context mContext, double chance)
   {
      if (LocationHelper.getPreferences(mContext, null).getString("notificationStyle", "0").equals("0"))
      {
         // Rounds to whole tenths and clamps them to 1..10. For example 4 rounds to 0 and shows as
         // 1, and 96 shows as 10. The number fills the format in the unitLong_10 string.
         int v = (int) Math.round(chance / 10);

         if (v < 1)
            v = 1;
         else if (v >= 10)
            v = 10;

         return String.format(mContext.getString(Strings.unitLong_10), v);
      }
      else
      {
         String chanceString = percentFormat.format(chance);

         if (chanceString != null && chanceString.length() > 0 && mContext.getText(Strings.language).toString().equals("ru"))
         {
            int id = -1;

            String decimalSeparator = "" + new DecimalFormatSymbols().getDecimalSeparator();

            // Keeps the full formatted number for output, while chanceString is reduced to its
            // fractional digits for choosing the form.
            String formatted = chanceString;

            int sepPos = chanceString.indexOf(decimalSeparator);

            if (sepPos >= 0)
               chanceString = chanceString.substring(sepPos + 1);

            int chanceInt = Integer.parseInt(chanceString);

            // Unlike getUnitName, the range test uses the whole value, not the value modulo 100.
            // For example "12" takes the third form and "22" takes the second.
            if (chanceString.endsWith("0") || chanceInt >= 5 && chanceInt <= 20 || chanceString.endsWith("5") || chanceString.endsWith("6") || chanceString.endsWith("7") || chanceString.endsWith("8") || chanceString.endsWith("9"))
               id = Strings.unitLong_percent3;
            else
               if (chanceString.endsWith("2") || chanceString.endsWith("3") || chanceString.endsWith("4"))
                  id = Strings.unitLong_percent2;
               else
                  if (chanceString.endsWith("1"))
                     id = Strings.unitLong_percent;

            // In Russian the plural word replaces the % sign.
            return formatted + " " + mContext.getText(id).toString();
         }
         else
            return chanceString + "%";
      }
   }

   public static Drawable applyTint(Drawable icon, int color)
   {
      if (icon == null)
         return null;

      // A single empty state set matches every state, so color applies whether the drawable is
      // enabled, pressed or in any other state.
      int[][] states = new int[][]
      {
            new int[0]
      };

      int[] colors = new int[]
      {
            color
      };

      ColorStateList csl = new ColorStateList(states, colors);

      // The wrapped drawable may be a new object, so callers must use the returned drawable rather
      // than the one they passed in.
      Drawable wrapped = DrawableCompat.wrap(icon);
      DrawableCompat.setTintList(wrapped, csl);
      DrawableCompat.setTintMode(wrapped, PorterDuff.Mode.SRC_ATOP);

      return wrapped;
   }

   public static Drawable applyDefaultTint(Drawable icon)
   {
      if (icon == null)
         return null;

      // ColorStateList takes the first entry that matches. The disabled entry must therefore come
      // before the empty set, which matches everything.
      int[][] states = new int[][]
      {
            new int[]
                  {
                        -android.R.attr.state_enabled
                  }, new int[]
                  {}
      };
      // Disabled icons get a half-transparent black overlay. Otherwise the tint is fully
      // transparent, which leaves the icon unchanged under SRC_ATOP.
      int[] colors = new int[]
      {
            0x7f000000, 0
      };
      ColorStateList csl = new ColorStateList(states, colors);

      Drawable wrapped = DrawableCompat.wrap(icon);
      DrawableCompat.setTintList(wrapped, csl);
      DrawableCompat.setTintMode(wrapped, PorterDuff.Mode.SRC_ATOP);

      return wrapped;
   }

   public static Drawable getTintedDrawable(Context mContext, int id)
   {
      // The drawable is loaded without a theme and then given the disabled-state tint.
      return applyDefaultTint(mContext.getResources().getDrawable(id));
   }

   public static void tintButton(ImageButton button)
   {
      Drawable icon = button.getDrawable();

      icon = applyDefaultTint(icon);

      // Setting the drawable again is needed because applyDefaultTint may return a wrapper rather
      // than the drawable the button held.
      button.setImageDrawable(icon);
   }

   public static Bitmap tintBitmap(Bitmap bitmap, int color)
   {
      Paint p = new Paint();
      // SRC_IN keeps each pixel's alpha and replaces its colour, so only the shape of the bitmap
      // survives in the given colour.
      p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
      Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
      Canvas c = new Canvas(b);
      c.drawBitmap(bitmap, 0, 0, p);
      // The input is recycled, so callers must switch to the returned copy and not draw the passed
      // bitmap again.
      bitmap.recycle();
      return b;
   }
}
