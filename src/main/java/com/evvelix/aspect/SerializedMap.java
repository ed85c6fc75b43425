/*
 * A TreeMap whose toString lists its entries in key order as key=value;. For example a=1;b=2; or
 * an empty string for an empty map.
 */
package com.evvelix.aspect;

import java.util.Iterator;
import java.util.TreeMap;

public class SerializedMap extends TreeMap {

	private static final long serialVersionUID = 1L;

	public String toString() {
		StringBuffer mapAsString = new StringBuffer();
		Iterator keysIte = keySet().iterator();
		while(keysIte.hasNext()) {
			Object key = keysIte.next();
			Object value = get(key);
			mapAsString.append(key).append("=").append(value).append(";");
		}
		return mapAsString.toString();
	}
}
