// Stand-in for Play services' MessageEvent (data layer): a message between linked devices.
package com.google.android.gms.wearable;

public class MessageEvent {
	private final String sourceNodeId;
	private final String path;
	private final byte[] data;

	public MessageEvent(String sourceNodeId, String path, byte[] data) {
		this.sourceNodeId = sourceNodeId;
		this.path = path;
		this.data = data;
	}

	public String getSourceNodeId() {
		return sourceNodeId;
	}

	public String getPath() {
		return path;
	}

	public byte[] getData() {
		return data;
	}
}
