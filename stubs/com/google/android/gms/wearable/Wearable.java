// Stand-in for Play services' Wearable (data layer): the phone-watch link is a device link, so it
// is kept plain. The connected nodes are a list the host's side sets (none by default); what is
// sent (messages and data items) is kept in order for it to read. The listener service's
// callbacks are called by whoever plays the other side.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Wearable {
	public static final Api API = new Api();
	public static final NodeApi NodeApi = new NodeApi();
	public static final MessageApi MessageApi = new MessageApi();
	public static final DataApi DataApi = new DataApi();

	/** The connected nodes. */
	public static final List<Node> nodes = new CopyOnWriteArrayList<Node>();

	/**
	 * Everything sent, in order: a MessageEvent per message (its node id is the node it was sent
	 * to) and each PutDataRequest.
	 */
	public static final List<Object> sent = new CopyOnWriteArrayList<Object>();
}
