package com.norrifen.adapters.mqadapter.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that keeps its keys in insertion order and is also read and written by position. Putting
 * an existing key replaces its value and keeps its place.
 */
public class ListedHashMap {

	private final List<Object> keys = new ArrayList<Object>();
	private final List<Object> values = new ArrayList<Object>();

	public Object put(Object key, Object value) {
		int i = keys.indexOf(key);
		if (i < 0) {
			keys.add(key);
			values.add(value);
			return null;
		}
		return values.set(i, value);
	}

	public Object remove(Object key) {
		int i = keys.indexOf(key);
		if (i < 0) {
			return null;
		}
		keys.remove(i);
		return values.remove(i);
	}

	public boolean containsKey(Object key) {
		return keys.contains(key);
	}

	public boolean containsValue(Object value) {
		return values.contains(value);
	}

	public boolean isEmpty() {
		return keys.isEmpty();
	}

	public int size() {
		return keys.size();
	}

	public Object getKeyAt(int i) {
		return keys.get(i);
	}

	public Object getValueAt(int i) {
		return values.get(i);
	}

	public Object setValueAt(int i, Object value) {
		return values.set(i, value);
	}
}
