package de.syrero.rain.wear;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;

import stubserver.RainServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's side of the wearable link for the watch's tests and start command: it reads
 * what the watch sent (Wearable.sent) and answers through the watch's WearService2 in the forms the
 * phone app's WearService and WearLoader send. The phone's licence is refused, so iap_wear is
 * answered false; tiles come from the replacement server. The place is the middle of a rain cell
 * of the server's current frame.
 */
public class Phone {
	static RainServer server;

	final WearService2 watch = Robolectric.buildService(WearService2.class).create().get();
	final double[] location;
	/** Answers every tile with loadFailure, as the phone does when the server fails. */
	boolean failing = false;
	int read = 0;

	public Phone() {
		Wearable.sent.clear();
		Wearable.nodes.clear();
		Wearable.nodes.add(new Node("phone", "Phone"));
		synchronized (Phone.class) {
			try {
				if (server == null)
					server = RainServer.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		double[] cell = RainServer.cells(System.currentTimeMillis() / RainServer.FRAME * RainServer.FRAME)[0];
		location = new double[] {cell[1], cell[0]};
	}

	/**
	 * Puts into the watch preferences what Main2 takes from the phone's getPreferences answer. Used
	 * by runs that start Main directly, i.e. behind the licence answer Main2 waits for (iap_wear is
	 * not put: only Main2 reads it).
	 */
	public void putPreferences(Context watchContext) {
		WearUtil.getPreferences(watchContext).edit().putFloat("longitude_actual", (float) location[0])
				.putFloat("latitude_actual", (float) location[1]).apply();
	}

	/** Lets the watch's main looper run for a moment, then answers. */
	public void run() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		answer();
		Thread.sleep(50);
	}

	/** Whether the watch sent a message on the path. */
	public static boolean sent(String path) {
		for (Object sent : Wearable.sent)
			if (sent instanceof MessageEvent && ((MessageEvent) sent).getPath().equals(path))
				return true;
		return false;
	}

	/** Answers everything the watch sent since the last call. */
	public void answer() throws Exception {
		while (read < Wearable.sent.size()) {
			Object sent = Wearable.sent.get(read++);
			if (!(sent instanceof MessageEvent))
				continue;
			MessageEvent message = (MessageEvent) sent;
			String path = message.getPath();
			if (path.equals("getPreferences")) {
				JSONArray request = new JSONArray(new String(message.getData(), "UTF-8"));
				JSONArray reply = new JSONArray();
				for (int i = 0; i < request.length(); i += 3) {
					String key = request.getString(i);
					reply.put(key).put(request.getString(i + 1));
					if (key.equals("iap_wear"))
						reply.put(false); // LicenseManager.isFeatureValidAll(ctx, "wear"): the licence is refused
					else if (key.equals("longitude_actual"))
						reply.put(location[0]);
					else if (key.equals("latitude_actual"))
						reply.put(location[1]);
					else
						reply.put(request.get(i + 2));
				}
				send("getPreferences", reply.toString());
			} else if (path.equals("copyrights")) {
				PutDataMapRequest item = PutDataMapRequest.create("/copyrights");
				item.getDataMap().putString("copyrights", new JSONArray().put(new JSONArray().put(50.0).put(-130.0).put(20.0).put(-60.0)
						.put("Radar data: US weather service")).put(System.currentTimeMillis()).toString());
				deliver(item);
			} else if (path.equals("loadImage")) {
				String url = new JSONArray(new String(message.getData(), "UTF-8")).getString(0);
				byte[] tile = failing ? null : fetch(url);
				if (tile == null) {
					send("loadFailure", url);
				} else {
					PutDataMapRequest item = PutDataMapRequest.createWithAutoAppendedId("/image");
					item.getDataMap().putAsset(url, Asset.createFromBytes(tile));
					item.getDataMap().putLong("timestamp2_", System.currentTimeMillis());
					deliver(item);
					send("loaded", url);
				}
			}
		}
	}

	void send(String path, String data) throws IOException {
		watch.onMessageReceived(new MessageEvent("phone", path, data.getBytes("UTF-8")));
	}

	void deliver(PutDataMapRequest item) {
		DataItem dataItem = item.asPutDataRequest();
		watch.onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, dataItem))));
	}

	/** The tile from the replacement server, with the url's path and query; null if refused. */
	static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + new URL(url).getFile())
				.openConnection();
		try {
			if (connection.getResponseCode() != 200)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			for (int n; (n = in.read(buffer)) >= 0;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
