/* Stand-in for Google Analytics v3's MapBuilder: builds the fields of one hit. */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public MapBuilder set(String name, String value) {
		map.put(name, value);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
