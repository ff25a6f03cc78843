// Stand-in for Play services' CameraUpdate (maps): a change of a map's camera (made by
// CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
	abstract CameraPosition apply(GoogleMap map);
}
