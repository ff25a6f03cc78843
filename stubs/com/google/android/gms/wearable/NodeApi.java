// Stand-in for Play services' NodeApi (data layer): the connected nodes are Wearable.nodes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {

	public static class GetConnectedNodesResult {
		private final List<Node> nodes;

		GetConnectedNodesResult(List<Node> nodes) {
			this.nodes = nodes;
		}

		public List<Node> getNodes() {
			return nodes;
		}
	}

	public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
		// Copies Wearable.nodes; Play services asks the linked devices instead.
		return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult(new ArrayList<Node>(Wearable.nodes)));
	}
}
