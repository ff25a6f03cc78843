package de.syrero.rain;

import android.app.Application;

import com.google.firebase.provider.FirebaseInitProvider;

import de.syrero.rain.core.util.LicenseManager;
import de.syrero.rain.core.util.RainServerClient;
import de.syrero.rain.core.util.TileCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test's application as a new app process: the replacement server runs, the singletons that
 * keep the first caller's context are dropped (Robolectric keeps statics from test to test), and
 * the Firebase init provider has run, as the host starts providers first.
 */
public class TestApp {

	public static Application start() {
		TestServer.start();
		clear(RainServerClient.class, "instance");
		clear(LicenseManager.class, "instance");
		clear(TileCache.class, "instance");
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
		return app;
	}

	/** Sets a static field back to null. */
	public static void clear(Class<?> type, String field) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
