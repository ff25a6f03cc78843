/*
 * Checks that ServerPing.pingServer judges the device clock by a server's Date header. A
 * single-use loopback server answers one request with a Date shifted by a chosen number of
 * minutes, and the rain.server setting sends the ping there. The @After hook points rain.server
 * back at the shared TestServer.
 */
package de.syrero.android.core.server;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import de.syrero.rain.TestServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerPingTest {

	@After
	public void restore() {
		// pingWithSkew leaves rain.server on its own closed socket, so later tests would reach
		// nothing without this reset.
		TestServer.start();
	}

	/** Answers one request with 200 and a Date header the given minutes away from now, through the rain.server setting. */
	static boolean pingWithSkew(int minutes) throws Exception {
		// Port 0 picks a free port, and loopback with a backlog of 1 serves the single expected
		// connection. The socket closes after join.
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The minutes are widened to long before they are added: -20 becomes -1,200,000 ms.
			final String date = format.format(new Date(System.currentTimeMillis() + minutes * 60000L));
			Thread answer = new Thread() {
				public void run() {
					try (Socket socket = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
						// Skips the request line and headers up to the blank line, so the reply
						// goes out only after the whole request was read.
						while (in.readLine().length() > 0) {
						}
						OutputStream out = socket.getOutputStream();
						// Content-Length 0 with Connection close lets the client finish without
						// waiting for a body.
						out.write(("HTTP/1.1 200 OK\r\nDate: " + date + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
						out.flush();
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			};
			answer.start();
			System.setProperty("rain.server", "http://127.0.0.1:" + server.getLocalPort());
			boolean result = ServerPing.pingServer("http://app.forecast.example/Proxy/Proxy?a=ping");
			// Waits at most 10 s for the answer thread before the socket is closed.
			answer.join(10000);
			return result;
		}
	}

	@Test
	public void clockIsWrongOnlyBeyondFifteenMinutes() throws Exception {
		// Ten minutes either way must pass and twenty must fail, bracketing the fifteen-minute
		// limit the name states.
		assertTrue(pingWithSkew(10));
		assertTrue(pingWithSkew(-10));
		assertFalse(pingWithSkew(20));
		assertFalse(pingWithSkew(-20));
	}
}
