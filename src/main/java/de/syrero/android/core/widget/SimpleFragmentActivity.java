/*
 * Hosts one fragment, tagged "Main", in the activity's container view. Its class comes from the
 * launching intent's "class" extra, then a "className" extra loaded by name, then
 * getFragmentClass(); if all three give nothing, the activity reports it and finishes. On
 * recreation the fragment the manager already holds under that tag is reused. A fragment that
 * implements DialogProvider becomes the source for onCreateDialog. refresh() replaces the fragment
 * through showFragment() with a new instance of the same class, and the volume stream follows the
 * preferences of the intent's "locationId".
 */
package de.syrero.android.core.widget;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.firebase.crash.FirebaseCrash;

import de.syrero.rain.core.GeofenceHandler;
import de.syrero.rain.core.ResourceIds;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.DeviceInfo;

public class SimpleFragmentActivity extends AppCompatActivity implements GeofenceHandler
{
    /**
     * Class that showFragment() instantiates; onCreate sets it only when no tagged fragment was
     * restored, so after recreation it stays null until refresh() copies it from the current
     * fragment.
     */
    Class fragmentClass;
    protected Fragment fragment;
    DialogProvider dialogProvider;

    /**
     * Fallback fragment class for subclasses to supply when the intent names none; returning null
     * here makes onCreate finish the activity.
     */
    protected Class getFragmentClass()
    {
        return null;
    }

    @SuppressWarnings("unchecked")
    public void showFragment()
    {
        // With no class set this does nothing, so the current fragment stays in place.
        if (fragmentClass != null)
        {
            FragmentManager manager = getSupportFragmentManager();
            // The old fragment is removed in its own commit before the new one is added, so the
            // container does not end up with two fragments tagged "Main".
            if (fragment != null)
            {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
            try
            {
                // The class needs an accessible no-argument constructor; any reflection failure is
                // rethrown unchecked with the cause attached.
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e)
            {
                throw new IllegalStateException("class", e);
            }
            if (fragment instanceof DialogProvider)
            {
                dialogProvider = (DialogProvider) fragment;
            }
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(ResourceIds.id.fragmentActivity, fragment, "Main");
            transaction.commit();
        }
    }

    /**
     * Shows a new instance of the current fragment, so its screen is built again from the stored
     * values.
     */
    public void refresh()
    {
        if (fragment != null)
        {
            fragmentClass = fragment.getClass();
        }
        showFragment();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.fragment_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();

        FragmentManager manager = getSupportFragmentManager();

        // After a configuration change the manager has already restored the fragment, and adding
        // another would stack a duplicate.
        fragment = manager.findFragmentByTag("Main");

        if (fragment == null)
        {
            fragmentClass = null;
            if (intent.hasExtra("class"))
            {
                fragmentClass = (Class) intent.getSerializableExtra("class");
            }
            // A bad or unknown class name is only reported, so the lookup can fall through to
            // getFragmentClass().
            if (fragmentClass == null && intent.hasExtra("className"))
            {
                try
                {
                    fragmentClass = Class.forName(intent.getStringExtra("className"));
                } catch (Exception e)
                {
                    FirebaseCrash.report(e);
                }
            }
            if (fragmentClass == null)
            {
                fragmentClass = getFragmentClass();
            }
            if (fragmentClass == null)
            {
                FirebaseCrash.report(new NullPointerException("no class for this " + getClass().getName() + " " + intent.getStringExtra("className")));
                finish();
                return;
            }

            try
            {
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e)
            {
                throw new IllegalStateException("class", e);
            }
            if (fragment instanceof DialogProvider)
            {
                dialogProvider = (DialogProvider) fragment;
            }
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(ResourceIds.id.fragmentActivity, fragment, "Main");
            transaction.commit();
        } else if (fragment instanceof DialogProvider)
        {
            dialogProvider = (DialogProvider) fragment;
        }

        String locationId = null;
        if (intent != null)
        {
            locationId = intent.getStringExtra("locationId");
        }

        // locationId is null when the intent lacks it, and that null is passed on to the
        // preference lookup.
        setVolumeControlStream(DeviceInfo.getVolumeStream(LocationHelper.getPreferences(this, locationId)));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (dialogProvider != null)
        {
            // Dialog ids are handed to the fragment; with no provider, null is returned and no
            // dialog is made.
            return dialogProvider.createDialog(id);
        }

        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The Up button logs the same bundle under two event names, then just closes this
            // activity.
            case android.R.id.home:
                AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);
                Bundle bundleMenu = new Bundle();
                bundleMenu.putString("item_id", "home");
                analyticsTracker.logEvent("menu", bundleMenu);
                analyticsTracker.logEvent("menu_home", bundleMenu);

                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
