/*
 * Equality that accepts nulls: two nulls match, and a null first argument matches nothing else.
 */
package com.bravenix.sholawat.walisongo;

public class ObjectUtils {

	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
