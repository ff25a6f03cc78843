// Stand-in for a Firebase Cloud Messaging message: sender, data and an optional notification body.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final String from;
	private final Map<String, String> data;
	private final Notification notification;

	/** A null notification body means the message carries no notification. */
	public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
		this.from = from;
		this.data = data != null ? Collections.unmodifiableMap(new HashMap<String, String>(data)) : Collections.<String, String>emptyMap();
		this.notification = notificationBody != null ? new Notification(notificationBody) : null;
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Notification {

		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}
