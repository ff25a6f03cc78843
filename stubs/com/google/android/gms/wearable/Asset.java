// Stand-in for Play services' Asset (data layer): bytes sent with a data item.
package com.google.android.gms.wearable;

public class Asset {
	final byte[] data;

	private Asset(byte[] data) {
		this.data = data;
	}

	public static Asset createFromBytes(byte[] data) {
		return new Asset(data);
	}
}
