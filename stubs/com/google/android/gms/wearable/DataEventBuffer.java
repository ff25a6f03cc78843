// Stand-in for Play services' DataEventBuffer (data layer): the data events of one delivery.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
	private final List<DataEvent> events;

	public DataEventBuffer(List<DataEvent> events) {
		this.events = events;
	}

	@Override
	public Iterator<DataEvent> iterator() {
		return events.iterator();
	}
}
