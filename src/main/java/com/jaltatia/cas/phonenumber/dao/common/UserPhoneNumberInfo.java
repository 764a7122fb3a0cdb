/*
 * An immutable record that is passed in batches to updatePhoneNumbers. The sets and list are kept
 * by reference exactly as passed, so a caller that changes them later changes this record too.
 */
package com.jaltatia.cas.phonenumber.dao.common;

import java.util.List;
import java.util.Set;

/**
 * One directory user as the store caches it: the numbers to index (phoneNumbers and additionalNumbers),
 * the typed numbers returned by searches (actualPhoneNumbers), names and handles.
 */
public class UserPhoneNumberInfo {
	private final String dirId;
	private final String dirKey;
	/**
	 * The searchable number strings. The tests build this set from the same list as
	 * actualPhoneNumbers, so each indexed number also appears in typed form.
	 */
	private final Set<String> phoneNumbers;
	/**
	 * A list, so order is kept; searches return it in the order written.
	 */
	private final List<PhoneNumberType> actualPhoneNumbers;
	private final String firstName;
	private final String lastName;
	/**
	 * Stored unparsed. How it is read back depends on dirId: left raw for one source, read as a
	 * JSON array for another, and read as a JSON object otherwise.
	 */
	private final String emailAndHandlesStagingDataJSON;
	/**
	 * A flag only; searches return it through isPhoto.
	 */
	private final boolean photo;
	private final String asciiFirstName;
	private final String asciiLastName;
	private final String alias;
	private final String displayName;
	private final String dn;
	/**
	 * Extra search keys, such as URI-form values. The tests find them by serial search and by
	 * exact URI search.
	 */
	private final Set<String> additionalNumbers;

	/**
	 * Takes fourteen positional arguments, many of them Strings. Swapping two of them, such as the
	 * first and ASCII names, still compiles, so check the order at every call site.
	 */
	public UserPhoneNumberInfo(String dirId, String dirKey, Set<String> phoneNumbers, List<PhoneNumberType> actualPhoneNumbers,
			String firstName, String lastName, String emailAndHandlesStagingDataJSON,
			boolean photo, String asciiFirstName, String asciiLastName, String alias, String displayName, String dn, Set<String> additionalNumbers) {
		this.dirId = dirId;
		this.dirKey = dirKey;
		this.phoneNumbers = phoneNumbers;
		this.actualPhoneNumbers = actualPhoneNumbers;
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAndHandlesStagingDataJSON = emailAndHandlesStagingDataJSON;
		this.photo = photo;
		this.asciiFirstName = asciiFirstName;
		this.asciiLastName = asciiLastName;
		this.alias = alias;
		this.displayName = displayName;
		this.dn = dn;
		this.additionalNumbers = additionalNumbers;
	}

	public String getDirId() {
		return dirId;
	}

	public String getDirKey() {
		return dirKey;
	}

	public Set<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public List<PhoneNumberType> getActualPhoneNumbers() {
		return actualPhoneNumbers;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmailAndHandlesStagingDataJSON() {
		return emailAndHandlesStagingDataJSON;
	}

	public boolean isPhoto() {
		return photo;
	}

	public String getAsciiFirstName() {
		return asciiFirstName;
	}

	public String getAsciiLastName() {
		return asciiLastName;
	}

	public String getAlias() {
		return alias;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDn() {
		return dn;
	}

	public Set<String> getAdditionalNumbers() {
		return additionalNumbers;
	}
}
