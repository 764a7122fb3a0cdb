/*
 * Runs the phone number store end to end against an embedded Cassandra started in main. Three
 * users from two directories are written in one batch, found by exact number, reversed suffix and
 * URI, then the directory sync times and unique-id attributes are read. The same exact search is
 * repeated after deleting one directory and after truncating everything, showing what each removal
 * leaves behind.
 */
package com.jaltatia.cas.phonenumber.example;

import com.jaltatia.cas.phonenumber.EmbeddedCassandra;
import com.jaltatia.cas.phonenumber.dao.common.PhoneNumberType;
import com.jaltatia.cas.phonenumber.dao.common.QuickSearchResult;
import com.jaltatia.cas.phonenumber.dao.common.SourceDataKey;
import com.jaltatia.cas.phonenumber.dao.common.UserPhoneNumberInfo;
import com.jaltatia.cas.phonenumber.dao.impl.PhoneNumberStoreImpl;
import com.jaltatia.cas.stores.cassandra.SessionFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Uses the store as its caller does, on an embedded Cassandra: caches users of two directories,
 * searches them, keeps sync times, looks up unique-id attributes, deletes and truncates.
 */
public class PhoneNumberStoreExample {
	private static final String AD = "corp-ad";
	private static final String AURA = "AURA";

	public static void main(String[] args) throws Exception {
		SessionFactory sessionFactory = EmbeddedCassandra.start();
		// Each directory id gets a server type row in the configuration table before the store is
		// created or called.
		String insertConfiguration = "INSERT INTO cas_common_data.server_configuration (server_id, server_type) VALUES (?, ?)";
		sessionFactory.getSession().execute(insertConfiguration, AD, "ActiveDirectory_2016");
		sessionFactory.getSession().execute(insertConfiguration, AURA, "SMGR");

		PhoneNumberStoreImpl store = new PhoneNumberStoreImpl();
		// Alice and carol share 5551234567 but belong to different directories, so one exact
		// search over both sources can return rows from each.
		store.updatePhoneNumbers(Arrays.asList(
				user(AD, "alice", "Alice", "Smith", "{\"handles\":[\"alice\"],\"emails\":[\"alice@example.com\"]}", "5551234567", "1234"),
				user(AD, "bob", "Bob", "Jones", null, "5559876543"),
				user(AURA, "carol", "Carol", "White", "[{\"handle\":\"carol@sm\",\"type\":\"sip\"}]", "5551234567")), false);

		List<String> sources = Arrays.asList(AD, AURA);
		print("Exact search 5551234567", store.findPhoneNumberDetailsInSerial("5551234567", sources));
		// The digits 7654 are the suffix 4567 written backwards.
		print("Reverse search 7654 (numbers ending in 4567)", store.findPhoneNumberDetailsInRevese("7654", sources));
		print("URI search sip:alice@example.com", store.findPhoneNumberExactlyForURI("sip:alice@example.com", sources));
		System.out.println("All numbers of alice: " + store.findAllPhoneNumbersForSourceKey(new SourceDataKey(AD, "alice")));

		store.setDirectoryLastSyncTime(AD, 1000L);
		store.setDirectoryLastSyncTime(AURA, 2000L);
		System.out.println("Last sync times: " + store.getAllDirectoriesLastSyncTime());
		System.out.println("Unique id attribute of " + AD + ": " + store.getTypeUniqueIdForGivenDirectory(AD));
		System.out.println("Unique id attribute of " + AURA + ": " + store.getTypeUniqueIdForGivenDirectory(AURA));

		// Only AD is deleted, so the repeated search and sync-time listing show what remains for
		// AURA.
		store.deleteBySourceId(AD);
		System.out.println("After deleteBySourceId(" + AD + "): " + store.findPhoneNumberDetailsInSerial("5551234567", sources).size()
				+ " result(s) for 5551234567, sync times " + store.getAllDirectoriesLastSyncTime());
		store.truncatePhoneRelatedData();
		System.out.println("After truncate: " + store.findPhoneNumberDetailsInSerial("5551234567", sources).size()
				+ " result(s) for 5551234567, sync times " + store.getAllDirectoriesLastSyncTime());
		// Exits the JVM explicitly rather than returning from main, so it stops even if threads
		// started with the embedded database are still running.
		System.exit(0);
	}

	private static UserPhoneNumberInfo user(String dirId, String key, String firstName, String lastName, String handles, String... numbers) {
		List<PhoneNumberType> typedNumbers = Arrays.stream(numbers).map(number -> new PhoneNumberType(number, "work")).toList();
		return new UserPhoneNumberInfo(dirId, key, new HashSet<>(Arrays.asList(numbers)), typedNumbers, firstName, lastName, handles, false,
				firstName, lastName, key, firstName + " " + lastName, "cn=" + key + ",dc=example", new HashSet<>(Arrays.asList("sip:" + key + "@example.com")));
	}

	private static void print(String title, List<QuickSearchResult> results) {
		System.out.println(title + ":");
		for (QuickSearchResult result : results) {
			// Prints the first handle source that is present: user handles, then the first SMGR
			// handle, then the LDAP emails, otherwise null.
			Object handles = result.getUserHandles() != null ? result.getUserHandles()
					: result.getSmgrHandleData() != null ? result.getSmgrHandleData().get(0).getHandle()
					: result.getLdapHandleDetails() != null ? result.getLdapHandleDetails().getEmails() : null;
			System.out.println("  " + result.getSourceId() + "/" + result.getSourceKey() + " " + result.getDisplayName() + " (" + result.getDn()
					+ ") numbers " + result.getPhoneNumbers() + " handles " + handles);
		}
	}
}
