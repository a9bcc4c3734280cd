/*
 * Static helpers build a List, Set or Map from varargs and concatenate arrays; merge sizes its
 * result with totalLength, then copies each array in argument order.
 */
package com.velralio.util;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CollectionsUtils {
	private CollectionsUtils() {
		throw new AssertionError();
	}

	public static <T> List<T> $(T... objs) {
		List<T> list = new ArrayList<T>(objs.length);
		for (T obj : objs) {
			list.add(obj);
		}
		return list;
	}
	
	/**
	 * Backed by a HashSet, so duplicates collapse and order is lost: $s("a","b","a") holds two
	 * elements.
	 */
	public static <T> Set<T> $s(T... objs) {
		Set<T> list = new HashSet<T>(objs.length);
		for (T obj : objs) {
			list.add(obj);
		}
		return list;
	}
	
	/**
	 * Entries are put in order, so a repeated key keeps its last entry's value.
	 */
	public static <K, V> Map<K, V> $m(Entry<K, V>... entries) {
		Map<K, V> map = new HashMap<K, V>();
		for (Entry<K, V> entry : entries) {
			map.put(entry.getKey(), entry.getValue());
		}
		return map;
	}
	
	public static <K, V> Entry<K, V> $e(K key, V value) {
		return new AbstractMap.SimpleEntry<K, V>(key, value);
	}

	/**
	 * The result's element type comes from array0's runtime class, so later elements must fit it
	 * or System.arraycopy throws ArrayStoreException; a String[2] merged with a String[1] gives a
	 * String[3]. Null extra arrays are skipped.
	 */
	public static <T> T[] merge(T[] array0, T[] array1, T[]... arrays) {
		Validator.validateNullArgument("array0", array0);
		Validator.validateNullArgument("array1", array1);
		int totalLength = totalLength(array0, array1, arrays);

		@SuppressWarnings("unchecked")
		T[] merged = (T[]) Array.newInstance(array0.getClass().getComponentType(), totalLength);

		int offset = 0;
		System.arraycopy(array0, 0, merged, offset, array0.length);
		offset += array0.length;
		System.arraycopy(array1, 0, merged, offset, array1.length);
		offset += array1.length;

		if (arrays == null)
			return merged;

		for (T[] array : arrays) {
			if (array == null)
				continue;
			System.arraycopy(array, 0, merged, offset, array.length);
			offset += array.length;
		}

		return merged;
	}

	/**
	 * array0 and array1 are dereferenced directly and must be non-null; null extra arrays add
	 * nothing.
	 */
	public static <T> int totalLength(T[] array0, T[] array1, T[]... arrays) {
		int totalLength = 0;

		totalLength += array0.length;
		totalLength += array1.length;

		if (arrays == null)
			return totalLength;

		for (T[] array : arrays) {
			if (array == null)
				continue;
			totalLength += array.length;
		}

		return totalLength;
	}
	
}
