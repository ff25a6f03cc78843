package de.syrero.rain.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.syrero.android.core.util.FileUtil;
import de.syrero.android.core.util.HttpHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

/**
 * Disk cache of fetched map tiles in the app's cache folder. Radar frames (index 0 and up) are
 * kept in "rain", base-map tiles (a negative index) in "map". A file's modification time is the
 * Last-Modified time the server gave for it.
 */
public class TileCache {
	/** Radar frames older than this are removed by trim(). */
	static final long MAX_RAIN_AGE = 3 * 60 * 60 * 1000L;
	/** Base-map tiles older than this are removed by trim(). */
	static final long MAX_MAP_AGE = 30 * 24 * 60 * 60 * 1000L;

	private static TileCache instance;

	final File rainDir;
	final File mapDir;

	public static class ByteEntry {
		public byte[] data;
		/** The server's Last-Modified time, or null when it gave none. */
		public Calendar time;
	}

	private TileCache(Context context) {
		File base = new File(context.getCacheDir(), "tiles");
		rainDir = new File(base, "rain");
		mapDir = new File(base, "map");
		rainDir.mkdirs();
		mapDir.mkdirs();
	}

	public static TileCache getInstance(Context context) {
		synchronized (TileCache.class) {
			if (instance == null) {
				instance = new TileCache(context.getApplicationContext());
			}
			return instance;
		}
	}

	public boolean hasRainDir() {
		return rainDir.isDirectory();
	}

	/**
	 * Returns the tile's bytes, from the cache unless fresh is set or nothing is cached, else from
	 * the server, whose answer is then cached. Throws IOException when the server fails.
	 */
	public ByteEntry fetchBytes(URL url, int realZoom, int index, boolean fresh, boolean hd) throws IOException {
		File file = new File(index >= 0 ? rainDir : mapDir, name(url));
		ByteEntry entry = new ByteEntry();
		if (!fresh && file.length() > 0) {
			entry.data = read(new FileInputStream(file), file);
		} else {
			HttpURLConnection connection = (HttpURLConnection) HttpHelper.toServer(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(connection.getResponseCode() + " " + url);
				}
				entry.data = read(connection.getInputStream(), url);
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(entry.data);
				} finally {
					out.close();
				}
				if (connection.getLastModified() > 0) {
					file.setLastModified(connection.getLastModified());
				}
			} finally {
				connection.disconnect();
			}
		}
		entry.time = Calendar.getInstance();
		entry.time.setTimeInMillis(file.lastModified());
		return entry;
	}

	/**
	 * 4 threads' worth on a fast network, 2 on a mobile one, none without a connection.
	 */
	public static int getNetworkQuality(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return RainUtil.isConnectedToFastNetwork(context) ? 4 : 2;
	}

	/** Removes files that hold no bytes, left by failed writes. */
	public void clearEmpty() {
		for (File dir : new File[] {rainDir, mapDir}) {
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].length() == 0) {
					files[i].delete();
				}
			}
		}
	}

	/** Removes all cached base-map tiles. */
	public void clearMap() {
		deleteRecursive(mapDir);
		mapDir.mkdirs();
	}

	/** Removes radar frames and base-map tiles that are older than their age limits. */
	public void trim() {
		long now = System.currentTimeMillis();
		for (File dir : new File[] {rainDir, mapDir}) {
			long maxAge = dir == rainDir ? MAX_RAIN_AGE : MAX_MAP_AGE;
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (now - files[i].lastModified() > maxAge) {
					files[i].delete();
				}
			}
		}
	}

	public static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteRecursive(children[i]);
		}
		file.delete();
	}

	static String name(URL url) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(url.toString().getBytes("UTF-8"))) {
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the stream to its end; a failed read becomes an IOException naming the source.
	 */
	static byte[] read(InputStream in, Object source) throws IOException {
		byte[] data = FileUtil.readStream(in, -1);
		if (data == null) {
			throw new IOException("could not read " + source);
		}
		return data;
	}
}
