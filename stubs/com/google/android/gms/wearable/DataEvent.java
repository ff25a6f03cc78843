// Stand-in for Play services' DataEvent (data layer): a data item that changed.
package com.google.android.gms.wearable;

public class DataEvent {
	public static final int TYPE_CHANGED = 1;

	private final int type;
	private final DataItem dataItem;

	public DataEvent(int type, DataItem dataItem) {
		this.type = type;
		this.dataItem = dataItem;
	}

	public int getType() {
		return type;
	}

	public DataItem getDataItem() {
		return dataItem;
	}
}
