/*
 * Runs an AsyncTask on the platform's shared thread pool when the reported SDK level is 11 or
 * higher, reaching THREAD_POOL_EXECUTOR and executeOnExecutor through reflection. Otherwise it
 * falls back to plain execute. Subclasses supply the usual AsyncTask work methods and call
 * executeOnPool instead of execute.
 */
package de.syrero.rain.wear.task;

import android.os.AsyncTask;
import android.util.Log;

import de.syrero.rain.wear.WearUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

public abstract class PooledTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    public AsyncTask<Params, Progress, Result> executeOnPool(Params... params)
    {
        // On API 11+ run on the shared thread pool, looked up via reflection
        if (WearUtils.getSdkVersion() >= 11)
        {
            try
            {
                Executor executor = (Executor) AsyncTask.class.getField("THREAD_POOL_EXECUTOR").get(null);

                Method m = null;

                // Takes the first public method named executeOnExecutor, matched by name only and
                // not by parameter types.
                for (Method meth : AsyncTask.class.getMethods())
                {
                    if (meth.getName().equals("executeOnExecutor"))
                    {
                        m = meth;

                        break;
                    }
                }

                // The params array is passed as the single varargs argument; if no method matched,
                // control drops to execute below.
                if (m != null)
                    return (AsyncTask<Params, Progress, Result>) m.invoke(this, executor, params);
            }
            catch (IllegalArgumentException e)
            {
                Log.w("RainAlarm", "should not happen", e);
            }
            catch (IllegalAccessException e)
            {
                Log.w("RainAlarm", "should not happen", e);
            }
            catch (InvocationTargetException e)
            {
                Log.w("RainAlarm", "should not happen", e);
            }
            catch (NoSuchFieldException e)
            {
                Log.w("RainAlarm", "should not happen", e);
            }
        }

        // Reached below level 11, when no executeOnExecutor method was found, or after one of the
        // reflection failures above was logged.
        return execute(params);
    }
}
