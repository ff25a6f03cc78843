// Stand-in for Play services' PutDataRequest (data layer): the data item to be put; the other
// side receives it as a DataItem.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest extends DataItem {
	PutDataRequest(Uri uri, DataMap dataMap) {
		super(uri, dataMap);
	}
}
