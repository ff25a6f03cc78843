/*
 * Background task that gets the WearLoader2 instance for a context, asks it to send close
 * notifications for one name, then releases the loader.
 */
package de.syrero.rain.wear.task;

import android.content.Context;
import android.util.Log;

import de.syrero.rain.wear.WearLoader2;

public class WearLoadTask extends PooledTask<Void, Void, Void>
{
    Context                 context;
    String                  name;

    public WearLoadTask(Context context, String name)
    {
        super();
        this.context = context;
        this.name = name;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        WearLoader2 loader = WearLoader2.getInstance(context);

        try
        {
            loader.sendCloseNotis(name);
        }
        catch (WearLoader2.NoConnectionAvailableException2 e)
        {
            // A missing connection is only logged, so execution continues to the release below.
            Log.w("RainAlarm", "no wear connection available", e);
        }

        // Runs after either a successful send or a logged missing connection, balancing the
        // getInstance call above.
        loader.release();

        return null;
    }
}
