/*
 * Lets the user pick an alarm sound and stores it as a URI string in a StringDialogPreference. The
 * choices are no sound, four bundled raw resources, a system ringtone, an audio file on the
 * device, or speech. Direct choices are written straight from the list click. The ringtone and
 * file choices start another activity, and onActivityResult writes the URI it gets back. Each
 * successful path reports a positive click through onClick before the dialog is dismissed, so
 * onDialogClosed receives true and persists the value. The row order in onCreateDialog must match
 * the indexes in getSoundIndex, defaultEnabled and the click branches.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.appcompat.R;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Method;

import de.syrero.android.core.config.EnabledItemListDialogFragment.SoundChoiceAdapter;
import de.syrero.android.core.config.StringDialogPreference;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.LicenseManager;
import de.syrero.rain.core.util.RainUtil;

public class AlarmSoundDialogFragment extends PreferenceDialogFragmentCompat
        implements DialogInterface.OnClickListener, RainConstants {

    /**
     * Value read when the dialog is built, with an empty string turned into null; it is passed to
     * the ringtone picker as the existing selection.
     */
    String currentSoundUri;
    /**
     * Mirrors the last button code passed to onClick, starting at BUTTON_NEGATIVE until a choice
     * is made.
     */
    int clickedButton = DialogInterface.BUTTON_NEGATIVE;

    /**
     * One flag per list row, in the order of the items array: only rows 0 to 2 (none, default
     * sound, horn) are true. The array goes to SoundChoiceAdapter only when the "alarms" feature
     * is not valid.
     */
    private final static boolean[] defaultEnabled = new boolean[] {true, true, true, false, false,
            false, false, false};

    static String getDefaultSoundUri(Context context) {
        return Uri.parse("android.resource" + "://" + context.getPackageName() + "/" + AppResources.Raw.rainandthunder2).toString();
    }

    /**
     * Null or empty shows the "none" text. Speech and the four bundled URIs are matched by exact
     * string equality. Any other URI, whether a ringtone or a picked document, falls through to
     * the "custom" text.
     */
    public static void setSummaryForSound(Preference preference, String soundUri) {
        Context context = preference.getContext();

        if (soundUri != null && soundUri.length() != 0) {
            if (soundUri.equals(AlarmFragment.SPEECH_URI_STRING)) {
                preference.setSummary(context.getString(AppResources.Strings.config_alarm_sound_variant3));
            } else if (soundUri.equals(getDefaultSoundUri(context))) {
                preference.setSummary(context.getString(AppResources.Strings.config_alarm_sound_variant00));
            } else if (soundUri.equals(getHornSoundUri(context))) {
                preference.setSummary(context.getString(AppResources.Strings.config_alarm_sound_variant01));
            } else if (soundUri.equals(getPianoSoundUri(context))) {
                preference.setSummary(context.getString(AppResources.Strings.config_alarm_sound_variant02));
            } else if (soundUri.equals(getTrumpetSoundUri(context))) {
                preference.setSummary(context.getString(AppResources.Strings.config_alarm_sound_variant03));
            } else {
                preference.setSummary(context.getString(AppResources.Strings.config_alarm_valueCustom));
            }
        } else {
            preference.setSummary(context.getString(AppResources.Strings.config_alarm_valueNone));
        }
    }

    public static String getHornSoundUri(Context context) {
        return Uri.parse("android.resource" + "://" + context.getPackageName() + "/" + AppResources.Raw.horn).toString();
    }

    public static String getPianoSoundUri(Context context) {
        return Uri.parse("android.resource" + "://" + context.getPackageName() + "/" + AppResources.Raw.piano).toString();
    }

    static String getTrumpetSoundUri(Context context) {
        return Uri.parse("android.resource" + "://" + context.getPackageName() + "/" + AppResources.Raw.trumpet).toString();
    }

    /**
     * Maps a stored URI to the row to preselect: 0 none, 1 to 4 bundled sounds, 7 speech. Any
     * other URI gives 5, so a file picked through row 6 preselects the ringtone row, and 6 is
     * never returned.
     */
    int getSoundIndex(String soundUri) {
        Context context = getContext();

        if (soundUri == null || soundUri.length() == 0)
            return 0;
        if (soundUri.equals(AlarmFragment.SPEECH_URI_STRING))
            return 7;
        if (soundUri.equals(getDefaultSoundUri(context)))
            return 1;
        else if (soundUri.equals(getHornSoundUri(context)))
            return 2;
        else if (soundUri.equals(getPianoSoundUri(context)))
            return 3;
        else if (soundUri.equals(getTrumpetSoundUri(context)))
            return 4;
        else
            return 5;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri;
        int flags;

        switch (requestCode) {
        case 15:
            if (resultCode == Activity.RESULT_OK && data != null) {
                clickedButton = DialogInterface.BUTTON_POSITIVE;

                // Goes through this class's onClick and on to the base class, so the close counts
                // as positive and onDialogClosed(true) persists the value stored below.
                onClick(getDialog(), clickedButton);

                uri = data.getData();

                if (uri != null) {
                    // Keeps only the read-grant bit of the returned flags, which is the mode
                    // handed to takePersistableUriPermission.
                    flags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;

                    try {
                        ContentResolver contentResolver = getContext().getContentResolver();
                        // looked up by reflection, not present on older platforms
                        Method m = ContentResolver.class.getMethod("takePersistableUriPermission", new Class[] {Uri.class, int.class});

                        m.invoke(contentResolver, uri, flags);
                    } catch (Throwable t) {
                        // Any failure, such as the method not existing or the grant being refused,
                        // is only logged, and the URI is still stored after this block.
                        Crashlytics.logException(t);
                    }

                    ((StringDialogPreference) getPreference()).setValue(uri.toString());
                }
            }

            dismiss();

            break;
        case 16:
            if (resultCode == Activity.RESULT_OK && data != null) {
                clickedButton = DialogInterface.BUTTON_POSITIVE;

                onClick(getDialog(), clickedButton);

                uri = data.getData();

                if (uri != null) {
                    ((StringDialogPreference) getPreference()).setValue(uri.toString());
                }
            }

            dismiss();

            break;
        case 17:
            if (resultCode == Activity.RESULT_OK && data != null) {
                clickedButton = DialogInterface.BUTTON_POSITIVE;

                onClick(getDialog(), clickedButton);

                // The ringtone picker returns its choice in an extra, not in getData. When that
                // extra is null nothing is stored, and the unchanged value is persisted on close.
                uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                if (uri != null) {
                    ((StringDialogPreference) getPreference()).setValue(uri.toString());
                }
            }

            dismiss();

            break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The base class records which button closed the dialog; that record decides the
        // positiveResult passed to onDialogClosed.
        super.onClick(dialog, which);

        clickedButton = which;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        currentSoundUri = ((StringDialogPreference) getPreference()).getValue();

        // Empty means "no sound" in storage, but it is held as null here so no empty URI is handed
        // to the ringtone picker.
        if (currentSoundUri != null && currentSoundUri.length() == 0)
            currentSoundUri = null;

        // Index order: 0 none, 1 to 4 bundled sounds, 5 ringtone picker, 6 device file picker, 7
        // speech.
        final String[] items = new String[] {getString(AppResources.Strings.config_alarm_valueNone),
                getString(AppResources.Strings.config_alarm_sound_variant00), getString(AppResources.Strings.config_alarm_sound_variant01),
                getString(AppResources.Strings.config_alarm_sound_variant02), getString(AppResources.Strings.config_alarm_sound_variant03),
                getString(AppResources.Strings.config_alarm_soundRingtone), getString(AppResources.Strings.config_alarm_soundDevice),
                getString(AppResources.Strings.config_alarm_sound_variant3),};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Without the "alarms" feature, the list is backed by SoundChoiceAdapter together with
        // defaultEnabled.
        if (!LicenseManager.isFeatureValidAll(getContext(), "alarms")) {
            int singleChoiceItemLayout;

            // Reads the single-choice row layout from the appcompat AlertDialog style, so the
            // adapter can build the same rows the builder would; it falls back to 0 if the style
            // sets none.
            TypedArray a = getContext().obtainStyledAttributes(null, R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
            singleChoiceItemLayout = a.getResourceId(R.styleable.AlertDialog_singleChoiceItemLayout, 0);
            a.recycle();

            builder.setAdapter(new SoundChoiceAdapter(getContext(), singleChoiceItemLayout, items, defaultEnabled), this);
        }

        // The preselected row comes from getSoundIndex, so a value stored from row 6 shows row 5
        // as checked.
        builder.setTitle(AppResources.Strings.config_alarm_sound).setIcon(AppResources.DrawableRes.ic_volume_up_white_24dp).setSingleChoiceItems(items, getSoundIndex(currentSoundUri),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        AnalyticsTracker atracker = AnalyticsTracker.getInstance(getContext());
                        final Bundle params = new Bundle();

                        // Logs the tapped row as "sounds_<index>", for example "sounds_3" for the
                        // piano.
                        params.putString("item_id", "sounds_" + which);
                        atracker.logEvent("click", params);

                        // Stays null for rows 5 and 6, which only start a picker. The dialog then
                        // stays open until onActivityResult stores the result and dismisses it.
                        String soundUri = null;
                        if (which == 0) {
                            // An empty string, not null, is stored for "none"; both
                            // setSummaryForSound and getSoundIndex read it as no sound.
                            soundUri = "";
                        } else if (which == 1) {
                            soundUri = getDefaultSoundUri(getContext());
                        } else if (which == 2) {
                            soundUri = getHornSoundUri(getContext());
                        } else if (which == 3) {
                            soundUri = getPianoSoundUri(getContext());
                        } else if (which == 4) {
                            soundUri = getTrumpetSoundUri(getContext());
                        } else if (which == 5) {
                            // The first attempt hides the silent entry. If it throws
                            // NullPointerException, the picker is started again with the silent
                            // entry shown.
                            try {
                                Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                                if (currentSoundUri != null)
                                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentSoundUri));
                                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);

                                startActivityForResult(ringtoneIntent, 17);
                            } catch (NullPointerException e) {
                                try {
                                    Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                                    if (currentSoundUri != null)
                                        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentSoundUri));
                                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);

                                    startActivityForResult(ringtoneIntent, 17);
                                } catch (NullPointerException e2) {}
                            }
                        } else if (which == 6) {
                            // From KitKat on, the storage access framework is used with request
                            // 15, the only path that takes a persistable read permission.
                            if (RainUtil.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("audio/*");

                                startActivityForResult(intent, 15);
                            } else {
                                // Before KitKat, picks from the internal media store unless
                                // external storage is mounted, even read-only, in which case the
                                // external store is used.
                                Uri u = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                                String s = Environment.getExternalStorageState();

                                if (s != null && (s.equals(Environment.MEDIA_MOUNTED_READ_ONLY) || s.equals(Environment.MEDIA_MOUNTED))) {
                                    u = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                }

                                Intent intent = new Intent(Intent.ACTION_PICK, u);

                                startActivityForResult(intent, 16);
                            }
                        } else if (which == 7) {
                            soundUri = AlarmFragment.SPEECH_URI_STRING;
                        }

                        // For direct choices: store the value, mark the close as positive, then
                        // dismiss so onDialogClosed persists it.
                        if (soundUri != null) {
                            ((StringDialogPreference) getPreference()).setValue(soundUri);

                            AlarmSoundDialogFragment.this.onClick(dlg, DialogInterface.BUTTON_POSITIVE);

                            dlg.dismiss();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, this);

        return builder.create();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Persisting happens only on a positive close; cancelling leaves persistValue uncalled.
        if (positiveResult)
            ((StringDialogPreference) getPreference()).persistValue();
    }

    @Override
    public void onDismiss(DialogInterface dlg) {
        super.onDismiss(dlg);
    }

}
