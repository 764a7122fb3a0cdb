/*
 * A plain bean whose JSON fields handle and type map onto the setters of the same name, one
 * element per handle of a JSON array.
 */
package com.jaltatia.cas.drs.common;

/**
 * One handle of a user of an AURA source, stored as JSON.
 */
public class SMGRHandleData {
	private String handle;
	private String type;

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
