/*
 * A mutable result bean that the search methods fill field by field. Every field starts null, or
 * false for photo, until it is set.
 */
package com.jaltatia.cas.phonenumber.dao.common;

import com.jaltatia.cas.drs.common.SMGRHandleData;

import java.util.List;

/**
 * One user found by a phone number search. Handles are set in one of three forms, by source.
 */
public class QuickSearchResult {
	/**
	 * Together with sourceKey, this forms the same directory-and-user pair that SourceDataKey
	 * carries.
	 */
	private String sourceId;
	private String sourceKey;
	private String firstName;
	private String lastName;
	/**
	 * Returned as stored. The tests write values of the form cn=u1 here.
	 */
	private String dn;
	/**
	 * Typed numbers in the order they were written, covering all of the user's numbers and not
	 * only the one that matched.
	 */
	private List<PhoneNumberType> phoneNumbers;
	/**
	 * A flag only; no image data is held in this bean.
	 */
	private boolean photo;
	/**
	 * The ASCII name fields are separate values and are not derived from firstName or lastName
	 * here.
	 */
	private String asciiFirstName;
	private String asciiLastName;
	private String displayName;
	private String alias;
	/**
	 * Raw handle text, set unparsed for results from the source id PhoneNumberStoreImpl.USER.
	 */
	private String userHandles;
	/**
	 * Set from a JSON array of handle objects for results from one particular source.
	 */
	private List<SMGRHandleData> smgrHandleData;
	/**
	 * Set from a JSON object for every other source. The tests expect text that is not JSON to
	 * make the whole search throw CommonDataStoreException.
	 */
	private LdapHandleDetails ldapHandleDetails;

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public List<PhoneNumberType> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(List<PhoneNumberType> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public boolean isPhoto() {
		return photo;
	}

	public void setPhoto(boolean photo) {
		this.photo = photo;
	}

	public String getAsciiFirstName() {
		return asciiFirstName;
	}

	public void setAsciiFirstName(String asciiFirstName) {
		this.asciiFirstName = asciiFirstName;
	}

	public String getAsciiLastName() {
		return asciiLastName;
	}

	public void setAsciiLastName(String asciiLastName) {
		this.asciiLastName = asciiLastName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getUserHandles() {
		return userHandles;
	}

	public void setUserHandles(String userHandles) {
		this.userHandles = userHandles;
	}

	public List<SMGRHandleData> getSmgrHandleData() {
		return smgrHandleData;
	}

	public void setSmgrHandleData(List<SMGRHandleData> smgrHandleData) {
		this.smgrHandleData = smgrHandleData;
	}

	public LdapHandleDetails getLdapHandleDetails() {
		return ldapHandleDetails;
	}

	public void setLdapHandleDetails(LdapHandleDetails ldapHandleDetails) {
		this.ldapHandleDetails = ldapHandleDetails;
	}
}
