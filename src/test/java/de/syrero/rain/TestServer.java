package de.syrero.rain;

import java.io.IOException;

import stubserver.RainServer;

/**
 * Starts the replacement server once per test JVM and points the app at it through the
 * rain.server setting.
 */
public class TestServer {
	static RainServer server;

	public static synchronized RainServer start() {
		try {
			if (server == null) {
				server = RainServer.start(0);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("rain.server", "http://127.0.0.1:" + server.getPort());
		return server;
	}
}
