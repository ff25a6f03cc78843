package de.syrero.rain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * The start command (see README): the host's part only. It starts the replacement server and
 * points the app at it, starts the manifest's content providers, then the launcher activity (or
 * -Dactivity=...), lets the main looper run as on a device (Device), prints the texts on screen
 * and writes target/screen.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		TestServer.start();
		Context context = RuntimeEnvironment.getApplication();
		ProviderInfo[] providers = context.getPackageManager().getPackageInfo(context.getPackageName(),
				android.content.pm.PackageManager.GET_PROVIDERS).providers;
		for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
			Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class),
					provider.authority);
		}
		String name = System.getProperty("activity", "");
		Intent intent;
		if (name.isEmpty()) {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			name = intent.getComponent().getClassName();
		} else {
			intent = new Intent().setClassName(context, name);
		}
		Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		Device.run(controller.get(), Long.getLong("seconds", 10) * 1000);
		System.out.println("Screen " + name + ":");
		Screen.print(controller.get().getWindow().getDecorView());
		Screen.write(controller.get());
	}
}
