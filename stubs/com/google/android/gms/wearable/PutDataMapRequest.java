// Stand-in for Play services' PutDataMapRequest (data layer): builds a data item from a path and a
// DataMap.
package com.google.android.gms.wearable;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicLong;

public class PutDataMapRequest {
	private static final AtomicLong lastId = new AtomicLong();

	private final String path;
	private final DataMap dataMap = new DataMap();

	private PutDataMapRequest(String path) {
		this.path = path;
	}

	public static PutDataMapRequest create(String path) {
		return new PutDataMapRequest(path);
	}

	/**
	 * The path gets "/" and a number unique in this process appended.
	 */
	public static PutDataMapRequest createWithAutoAppendedId(String pathPrefix) {
		return new PutDataMapRequest(pathPrefix + "/" + lastId.incrementAndGet());
	}

	/**
	 * Items are handed over at once anyway.
	 */
	public PutDataMapRequest setUrgent() {
		return this;
	}

	public DataMap getDataMap() {
		return dataMap;
	}

	public PutDataRequest asPutDataRequest() {
		return new PutDataRequest(new Uri.Builder().scheme("wear").path(path).build(), dataMap);
	}
}
