/*
 * A bean read from a JSON object with handles and emails arrays. A list stays null when its key is
 * absent from the JSON.
 */
package com.jaltatia.cas.phonenumber.dao.common;

import java.util.List;

/**
 * The handles and e-mail addresses of a directory user, stored as JSON.
 */
public class LdapHandleDetails {
	private List<String> handles;
	private List<String> emails;

	public List<String> getHandles() {
		return handles;
	}

	public void setHandles(List<String> handles) {
		this.handles = handles;
	}

	public List<String> getEmails() {
		return emails;
	}

	public void setEmails(List<String> emails) {
		this.emails = emails;
	}
}
