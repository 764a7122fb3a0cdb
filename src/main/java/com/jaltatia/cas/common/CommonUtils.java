/*
 * Null-or-empty checks for strings and collections. isAnyStringsNullOrEmpty stops at the first
 * null or empty value, so a call with no arguments returns false.
 */
package com.jaltatia.cas.common;

import java.util.Collection;

public final class CommonUtils {
	private CommonUtils() {
	}

	public static boolean isStringNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isAnyStringsNullOrEmpty(String... values) {
		// The loop returns true at the first failing value and never looks at the values after it.
		for (String value : values) {
			if (isStringNullOrEmpty(value)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isCollectionNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
