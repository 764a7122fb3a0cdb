/*
 * An immutable lookup pair. It has no equals or hashCode, so two keys with equal values are
 * distinct as map or set keys.
 */
package com.jaltatia.cas.phonenumber.dao.common;

/**
 * Identifies one user: the directory (source) id and the user's key in it.
 */
public class SourceDataKey {
	private final String dirId;
	private final String key;

	public SourceDataKey(String dirId, String key) {
		this.dirId = dirId;
		this.key = key;
	}

	public String getDirId() {
		return dirId;
	}

	public String getKey() {
		return key;
	}
}
