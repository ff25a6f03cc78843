// Stand-in for Play services' WearableListenerService (data layer): a plain Service whose
// callbacks are called by whoever plays the other side of the link.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(MessageEvent messageEvent) {
	}

	public void onPeerConnected(Node peer) {
	}

	public void onPeerDisconnected(Node peer) {
	}

	public void onDataChanged(DataEventBuffer dataEvents) {
	}
}
