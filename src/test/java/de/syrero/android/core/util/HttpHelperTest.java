/*
 * Checks HttpHelper.toServer. With rain.server set, only the scheme, host and port change, and the
 * path and query stay. Without it, the very same URL object comes back.
 */
package de.syrero.android.core.util;

import org.junit.Test;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class HttpHelperTest {

	@Test
	public void serverSettingReplacesSchemeHostAndPortOnly() throws Exception {
		String saved = System.getProperty("rain.server");
		try {
			System.setProperty("rain.server", "http://127.0.0.1:8080");
			assertEquals("http://127.0.0.1:8080/proxy/android?lat=1.5&lon=2",
					HttpHelper.toServer(new URL("https://app.service.example/proxy/android?lat=1.5&lon=2")).toString());
			System.clearProperty("rain.server");
			URL url = new URL("https://app.service.example/proxy/android");
			assertSame(url, HttpHelper.toServer(url));
		} finally {
			// If nothing was set before, the property stays cleared, as the second case left it.
			if (saved != null) {
				System.setProperty("rain.server", saved);
			}
		}
	}
}
