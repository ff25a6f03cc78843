// Stand-in for Play services' MessageApi (data layer): a sent message is added to Wearable.sent.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

public class MessageApi {
	public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
		Wearable.sent.add(new MessageEvent(nodeId, path, data));
	}
}
