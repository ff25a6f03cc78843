/*
 * Speaks a text through Android TextToSpeech and shuts the engine down once that utterance
 * completes or fails. speak creates the engine on first use, and its init callback posts either
 * speakInternal or shutdownTts to the main thread; an existing engine speaks at once. The instance
 * is its own progress listener, and onDone for the id last passed to speak sets finished and
 * releases the engine, so a later speak builds a new one. The engine field is guarded by
 * synchronized(this), and finished is volatile so isFinished can be polled from any thread.
 */
package de.syrero.android.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

public final class TtsSpeaker extends UtteranceProgressListener {

    private static final Locale defaultLocale = Locale.US;
    private String utteranceId;
    private TextToSpeech tts;
    private volatile boolean finished = false;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    private TtsSpeaker() {
    }

    public static TtsSpeaker create() {
        return new TtsSpeaker();
    }

    public void speak(final Context context, final String text,
            final int streamType, final String id, final String language) {
        if (null == context) {
            throw new IllegalArgumentException("context was null");
        }
        if (null == text) {
            throw new IllegalArgumentException("text was null");
        }
        if (null == id) {
            throw new IllegalArgumentException("id was null");
        }

        // Stored before the lock is taken. onDone ignores completions for any other id, including
        // those of an earlier utterance once speak has been called again.
        this.utteranceId = id;

        synchronized (this) {
            if (tts == null) {
                tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

                    @Override
                    public void onInit(int status) {
                        // Initialization completes asynchronously, and both outcomes run later on
                        // the main thread, not inside this callback.
                        if (status != TextToSpeech.SUCCESS) {
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    shutdownTts();
                                }

                            });
                        } else {
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    speakInternal(context, text, streamType,
                                            id, language);
                                }

                            });
                        }
                    }
                });
                // The listener is attached right after construction, before initialization
                // finishes, so progress callbacks for the first utterance reach this instance.
                tts.setOnUtteranceProgressListener(this);
            } else {
                tts.setOnUtteranceProgressListener(this);
                speakInternal(context, text, streamType, id, language);
            }
        }
    }

    /**
     * IllegalArgumentException from stop or shutdown is swallowed, and the field is nulled so the
     * next speak creates a fresh engine. With no engine the method does nothing.
     */
    void shutdownTts() {
        synchronized (this) {
            if (tts != null) {
                try {
                    tts.stop();
                } catch (IllegalArgumentException e) {
                    // ignore missing service
                }
                try {
                    tts.shutdown();
                } catch (IllegalArgumentException e) {
                    // ignore missing service
                }
                tts = null;
            }
        }
    }

    void speakInternal(final Context context, final String text,
            final int streamType, final String id, final String language) {
        synchronized (this) {
            if (tts != null) {
                Locale loc = Locale.getDefault();
                String lang = loc.getLanguage();

                // The device default locale is kept when its language already matches. Otherwise
                // the available locales are scanned: a match with a country is remembered but the
                // scan goes on, while a match without a country is taken at once. For "de", seeing
                // de_DE and then de ends with de; seeing only de_DE and de_AT keeps whichever came
                // last. With no match, US English is used. language must not be null.
                if (!language.equals(lang)) {
                    Locale[] locales = Locale.getAvailableLocales();
                    loc = null;

                    // a locale without country ends the search
                    for (Locale l : locales) {
                        if (l.getLanguage().equals(language)) {
                            if (!l.getCountry().equals("")) {
                                loc = l;
                            } else {
                                loc = l;

                                break;
                            }
                        }
                    }

                    if (loc == null) {
                        loc = defaultLocale;
                    }
                }

                boolean languageSet = false;
                // Only the three "available" results allow setLanguage. Missing data, an
                // unsupported language or an exception leads to the US English fallback below.
                int languageCode = tts
                        .isLanguageAvailable(loc);

                if (languageCode == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
                        || languageCode == TextToSpeech.LANG_COUNTRY_AVAILABLE
                        || languageCode == TextToSpeech.LANG_AVAILABLE) {
                    try {
                        tts.setLanguage(loc);

                        languageSet = true;
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }
                }

                if (!languageSet) {
                    try {
                        tts.setLanguage(defaultLocale);
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }
                }

                // The HashMap speak overload carries the audio stream number and the utterance id
                // that the progress callbacks report back.
                HashMap<String, String> params = new HashMap<String, String>();

                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                        Integer.toString(streamType));
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);

                try {
                    // QUEUE_ADD appends to queued speech instead of interrupting it. If speak
                    // throws IllegalArgumentException, onDone is called directly, so the speaker
                    // still finishes and releases the engine.
                    tts.speak(text,
                            TextToSpeech.QUEUE_ADD, params);
                } catch (IllegalArgumentException e) {
                    onDone(id);
                }
            }
        }
    }

    public void stop() {
        shutdownTts();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * finished is set here and never cleared, so once one utterance completes, isFinished stays
     * true for this instance.
     */
    @Override
    public void onDone(String utteranceId) {
        synchronized (this) {
            if (this.utteranceId.equals(utteranceId)) {
                finished = true;

                shutdownTts();
            }
        }
    }

    @Override
    public void onError(String utteranceId) {
        // An error ends the utterance the same way completion does.
        onDone(utteranceId);
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onStop(String utteranceId, boolean interrupted) {
        super.onStop(utteranceId, interrupted);
    }
}
