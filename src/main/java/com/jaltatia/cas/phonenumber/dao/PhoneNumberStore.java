/*
 * The contract of the phone number cache. Writes arrive through updatePhoneNumbers and the
 * sync-time setter. Reads go by number in three match modes or by user key, and removal works per
 * directory or on everything. Every method reports failure with the checked
 * CommonDataStoreException.
 */
package com.jaltatia.cas.phonenumber.dao;

import com.jaltatia.cas.phonenumber.dao.common.PhoneNumberType;
import com.jaltatia.cas.phonenumber.dao.common.QuickSearchResult;
import com.jaltatia.cas.phonenumber.dao.common.SourceDataKey;
import com.jaltatia.cas.phonenumber.dao.common.UserPhoneNumberInfo;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache of directory users' phone numbers.
 */
public interface PhoneNumberStore {
	/**
	 * With ignoreExistingDataCheck false, the tests expect a user's earlier numbers to stop being
	 * findable. With true, the earlier numbers stay indexed next to the new ones.
	 */
	void updatePhoneNumbers(List<UserPhoneNumberInfo> batchOfUsers, boolean ignoreExistingDataCheck) throws CommonDataStoreException;

	Map<String, Long> getAllDirectoriesLastSyncTime() throws CommonDataStoreException;

	void setDirectoryLastSyncTime(String dirID, Long lastTimeSync) throws CommonDataStoreException;

	void truncatePhoneRelatedData() throws CommonDataStoreException;

	List<QuickSearchResult> findPhoneNumberDetailsInSerial(String phoneNumber, List<String> sources) throws CommonDataStoreException;

	/**
	 * The caller passes digits that are already reversed. The tests expect a match where a stored
	 * number's reversed form starts with them.
	 */
	List<QuickSearchResult> findPhoneNumberDetailsInRevese(String phoneNumber, List<String> sources) throws CommonDataStoreException;

	List<QuickSearchResult> findPhoneNumberExactlyForURI(String phoneNumber, List<String> sources) throws CommonDataStoreException;

	void deleteBySourceId(String dirId) throws CommonDataStoreException;

	Set<PhoneNumberType> findAllPhoneNumbersForSourceKey(SourceDataKey sourceKey) throws CommonDataStoreException;
}
