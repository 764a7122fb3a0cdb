/*
 * A value bean that pairs a number with its type label. Equality and hash cover both fields, so
 * instances work as set elements and in list comparisons.
 */
package com.jaltatia.cas.phonenumber.dao.common;

import java.util.Objects;

/**
 * One typed number of a user, for example "5551234567" of type "mobile". Stored as JSON.
 */
public class PhoneNumberType {
	private String number;
	private String type;

	public PhoneNumberType() {
	}

	public PhoneNumberType(String number, String type) {
		this.number = number;
		this.type = type;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object other) {
		// instanceof also rejects null, so equals(null) returns false without a separate check.
		if (!(other instanceof PhoneNumberType)) {
			return false;
		}
		PhoneNumberType that = (PhoneNumberType) other;
		// Objects.equals treats two nulls as equal, so two instances whose fields are both unset
		// are equal.
		return Objects.equals(number, that.number) && Objects.equals(type, that.type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(number, type);
	}

	@Override
	public String toString() {
		// Prints the type first, for example work:42. A null field prints as null.
		return type + ":" + number;
	}
}
