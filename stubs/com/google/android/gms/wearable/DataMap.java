// Stand-in for Play services' DataMap (data layer): typed values by key, in the order put.
package com.google.android.gms.wearable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataMap {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void putAsset(String key, Asset value) {
		values.put(key, value);
	}

	public void putLong(String key, long value) {
		values.put(key, value);
	}

	public void putString(String key, String value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public String getString(String key) {
		Object value = values.get(key);
		return value instanceof String ? (String) value : null;
	}

	public Set<String> keySet() {
		return values.keySet();
	}
}
