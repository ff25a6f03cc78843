// Stand-in for the Firebase Instance ID service: a plain Service whose token refresh callback does
// nothing unless a subclass overrides it. The stand-in token never changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
