/*
 * Hosts the widget theme settings in an invisible preference activity. It chooses the fragment
 * class with RainUtil.isPlusVersion and gives an optional result listener the first claim on
 * activity results.
 */
package de.syrero.rain.core.config;

import android.content.Intent;

import com.crashlytics.android.Crashlytics;

import de.syrero.android.core.config.InvisiblePreferenceFragmentActivity;
import de.syrero.android.core.util.ResultListeners;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.RainUtil;

public class WidgetThemeFragmentActivity extends InvisiblePreferenceFragmentActivity implements ResultListeners, RainConstants {

  	@Override
  	protected Class getFragmentClass() {
  		
  	  	if (RainUtil.isPlusVersion(this)) {
  	  		return WidgetThemeFragment.class;
  	  	} else {
  	  		// When isPlusVersion is false, the basic fragment is looked up by name. If that lookup
  	  		// fails, the exception is logged to Crashlytics and WidgetThemeFragment is used
  	  		// instead.
  	  		try {
  				Class clazz = Class.forName("de.syrero.rain.core.config.BasicWidgetThemeFragment");
  				if (clazz != null)
  					return clazz;
  			} catch (Exception e) {
  				Crashlytics.logException(e);
  			}

  	  		return WidgetThemeFragment.class;
  	  	}
  	}
	
	ActivityResultListener resultHandler; 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A null handler counts as unhandled, so the result then goes to the superclass.
	    boolean handled = resultHandler != null ? resultHandler.handleResult(requestCode, resultCode, data) : false;
	    
	    if (!handled) {
	    	super.onActivityResult(requestCode, resultCode, data);
	    }
	}
}
