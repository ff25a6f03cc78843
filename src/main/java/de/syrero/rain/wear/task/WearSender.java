/*
 * Sends preference names and values to a wearable through WearLoader2 on a pooled background task,
 * after registering a Listener with WearService2 for each name. The loader is obtained once in the
 * constructor and is released by stop. Listener is an adapter with empty typed callbacks.
 */
package de.syrero.rain.wear.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.syrero.rain.wear.WearLoader2;
import de.syrero.rain.wear.WearService2;

public class WearSender
{
    private SharedPreferences   prefs;
    private WearLoader2         loader;

    public WearSender(Context context, SharedPreferences prefs)
    {
        this.prefs = prefs;

        loader = WearLoader2.getInstance(context);
    }

    public void sendWithListener(String[] names, Object[] values, Listener listener)
    {
        // Every name's callback is registered before the send task is queued.
        for (int i = 0; i < names.length; i++)
            WearService2.addPreferenceCallback(names[i], listener);

        // Names and values travel as two Object varargs entries that SendTask unpacks by position.
        new SendTask().executeOnPool(names, values);
    }

    /**
     * Despite its name, this unregisters the listener from each named preference callback in
     * WearService2.
     */
    public void addListener(String[] names, Listener listener)
    {
        for (int i = 0; i < names.length; i++)
            WearService2.removePreferenceCallback(names[i], listener);
    }

    public void stop()
    {
        loader.release();
    }

    /**
     * All four methods are empty, so a subclass overrides only the value types it handles.
     */
    public static abstract class Listener
    {
        public void onInt(String name, int value)
        {
        }

        public void onFloat(String name, float value)
        {
        }

        public void onLong(String name, long value)
        {
        }

        public void onBoolean(String name, boolean value)
        {
        }
    }

    private class SendTask extends PooledTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... params)
        {
            // Index 0 holds the names and index 1 the values, matching the order used in
            // sendWithListener.
            String[] names = (String[]) params[0];
            Object[] values = (Object[]) params[1];

            try
            {
                loader.sendPreferences(names, values);
            }
            catch (WearLoader2.NoConnectionAvailableException2 e)
            {
                // A missing connection is only logged; nothing is reported to the registered
                // listeners.
                Log.w("RainAlarm", "no wear connection available", e);
            }

            return null;
        }
    }
}
