/*
 * Integration tests of the phone number store against the embedded Cassandra. A class-level setup
 * starts the server, and each test writes users built by a helper through updatePhoneNumbers and
 * then checks what the search, lookup, delete, sync-time and truncate methods return. All tests
 * share one server and schema, and the truncate test also clears whatever earlier tests left.
 */
package com.jaltatia.cas.phonenumber.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jaltatia.cas.phonenumber.EmbeddedCassandra;
import com.jaltatia.cas.phonenumber.dao.common.PhoneNumberType;
import com.jaltatia.cas.phonenumber.dao.common.QuickSearchResult;
import com.jaltatia.cas.phonenumber.dao.common.SourceDataKey;
import com.jaltatia.cas.phonenumber.dao.common.UserPhoneNumberInfo;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;
import com.jaltatia.cas.stores.cassandra.SessionFactory;
import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.TableMetadata;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The store's jobs on an embedded Cassandra whose schema the upgrade chain built. Each test uses
 * its own directory ids.
 */
public class PhoneNumberStoreImplTest {
	/**
	 * Kept for direct metadata reads and raw inserts. The store is built without it.
	 */
	private static SessionFactory sessionFactory;
	private static PhoneNumberStoreImpl store;

	@BeforeClass
	public static void startCassandra() throws Exception {
		// One start per class is enough, because EmbeddedCassandra keeps a single server for the
		// whole JVM.
		sessionFactory = EmbeddedCassandra.start();
		store = new PhoneNumberStoreImpl();
	}

	/**
	 * Builds a user whose every field is derived from the key, so assertions can predict them. For
	 * example, key u1 gives first name Firstu1, dn cn=u1 and display name Display u1. Every number
	 * is typed work, and photo is always true.
	 */
	private static UserPhoneNumberInfo user(String dirId, String key, String handles, List<String> numbers, String... additionalNumbers) {
		// The typed list keeps the given order while phoneNumbers is a set, which is why the order
		// assertions go through the typed list.
		List<PhoneNumberType> typed = numbers.stream().map(number -> new PhoneNumberType(number, "work")).collect(Collectors.toList());
		// handles goes straight into the handles slot, so null means a user without handles. The
		// additional numbers become a set, which is empty when none are passed.
		return new UserPhoneNumberInfo(dirId, key, new HashSet<>(numbers), typed, "First" + key, "Last" + key, handles, true,
				"AsciiFirst" + key, "AsciiLast" + key, "alias" + key, "Display " + key, "cn=" + key, new HashSet<>(Arrays.asList(additionalNumbers)));
	}

	/**
	 * Reduces results to sourceId/sourceKey strings in result order, such as upd/u1, so one
	 * assertion checks both membership and order.
	 */
	private static List<String> keys(List<QuickSearchResult> results) {
		return results.stream().map(result -> result.getSourceId() + "/" + result.getSourceKey()).collect(Collectors.toList());
	}

	/**
	 * Column names are collected into a set, so the schema checks ignore column order.
	 */
	private static Set<String> names(List<ColumnMetadata> columns) {
		return columns.stream().map(ColumnMetadata::getName).collect(Collectors.toSet());
	}

	/**
	 * Checks the schema the upgrade chain left behind. The column sets must match exactly, so any
	 * added or dropped column fails the test; the key layout and two column types are checked too.
	 */
	@Test
	public void upgradeChainCreatesEveryColumnTheStoreUses() throws Exception {
		KeyspaceMetadata keyspace = sessionFactory.getSession().getCluster().getMetadata().getKeyspace(EmbeddedCassandra.KEY_SPACE);
		TableMetadata numbers = keyspace.getTable("cache_phone_number");
		assertEquals(new HashSet<>(Arrays.asList("source_id", "source_key", "phone_numbers", "first_name", "last_name", "dn")), names(numbers.getColumns()));
		// The cache table holds the numbers as one frozen set, while the index table holds them as
		// text.
		assertEquals("frozen<set<text>>", numbers.getColumn("phone_numbers").getType().toString());
		TableMetadata index = keyspace.getTable("cache_phone_number_index");
		assertEquals(new HashSet<>(Arrays.asList("source_id", "is_serial", "phone_number", "source_key", "first_name", "last_name", "phone_numbers",
				"handles_and_emails", "is_photo_present", "ascii_first_name", "ascii_last_name", "display_name", "alias", "dn")), names(index.getColumns()));
		assertEquals(Arrays.asList("source_id"), index.getPartitionKey().stream().map(ColumnMetadata::getName).collect(Collectors.toList()));
		// Key order matters: Cassandra allows a restriction on phone_number only once source_id
		// and is_serial are fixed.
		assertEquals(Arrays.asList("is_serial", "phone_number", "source_key"), index.getClusteringColumns().stream().map(ColumnMetadata::getName).collect(Collectors.toList()));
		assertEquals("text", index.getColumn("phone_numbers").getType().toString());
		// The sync table has only the directory id and its last time.
		assertEquals(new HashSet<>(Arrays.asList("source_id", "last_time")), names(keyspace.getTable("cache_phone_number_last_sync").getColumns()));
	}

	/**
	 * One user with a ten-digit number, a four-digit number and a URI-form additional number.
	 */
	@Test
	public void updateIndexesNumbersAndAdditionalNumbersAndReversesLongOnes() throws Exception {
		store.updatePhoneNumbers(Arrays.asList(user("upd", "u1", null, Arrays.asList("5551110001", "1234"), "sip:u1@example.com")), false);
		List<String> sources = Arrays.asList("upd");
		// Serial search finds each indexed value exactly as written, the additional number
		// included.
		assertEquals(Arrays.asList("upd/u1"), keys(store.findPhoneNumberDetailsInSerial("5551110001", sources)));
		assertEquals(Arrays.asList("upd/u1"), keys(store.findPhoneNumberDetailsInSerial("1234", sources)));
		assertEquals(Arrays.asList("upd/u1"), keys(store.findPhoneNumberDetailsInSerial("sip:u1@example.com", sources)));
		// 1000111555 is 5551110001 reversed, so the reverse index holds the long number in
		// reversed form.
		assertEquals(Arrays.asList("upd/u1"), keys(store.findPhoneNumberDetailsInRevese("1000111555", sources)));
		// 4321 is 1234 reversed. The empty result shows the four-digit number is kept out of the
		// reverse index.
		assertEquals(Collections.emptyList(), keys(store.findPhoneNumberDetailsInRevese("4321", sources)));
	}

	/**
	 * Three writes for the same user u1, each with one new number, to compare the two modes.
	 */
	@Test
	public void updateWithoutIgnoreDropsOldNumbersAndWithIgnoreKeepsThem() throws Exception {
		List<String> sources = Arrays.asList("chk");
		store.updatePhoneNumbers(Arrays.asList(user("chk", "u1", null, Arrays.asList("5552220001"))), false);
		// After a second write with the check, the first number is gone from the serial index and
		// also, as 1000222555, from the reverse index.
		store.updatePhoneNumbers(Arrays.asList(user("chk", "u1", null, Arrays.asList("5552220002"))), false);
		assertEquals(Collections.emptyList(), keys(store.findPhoneNumberDetailsInSerial("5552220001", sources)));
		assertEquals(Collections.emptyList(), keys(store.findPhoneNumberDetailsInRevese("1000222555", sources)));
		// This write skips the check, so the second number stays indexed next to the third.
		store.updatePhoneNumbers(Arrays.asList(user("chk", "u1", null, Arrays.asList("5552220003"))), true);
		assertEquals(Arrays.asList("chk/u1"), keys(store.findPhoneNumberDetailsInSerial("5552220002", sources)));
		assertEquals(Arrays.asList("chk/u1"), keys(store.findPhoneNumberDetailsInSerial("5552220003", sources)));
	}

	/**
	 * Two users in different directories share one number. Results follow the order of the sources
	 * list, ser2 before ser1, and not the order of writing.
	 */
	@Test
	public void serialSearchReturnsEveryFieldInTheOrderOfSources() throws Exception {
		// A JSON object of the shape LdapHandleDetails reads, stored for a source with no special
		// handling.
		String handles = "{\"handles\":[\"h1\"],\"emails\":[\"u1@example.com\"]}";
		store.updatePhoneNumbers(Arrays.asList(user("ser1", "u1", handles, Arrays.asList("5553330001", "77")), user("ser2", "u2", null, Arrays.asList("5553330001"))), false);
		List<QuickSearchResult> results = store.findPhoneNumberDetailsInSerial("5553330001", Arrays.asList("ser2", "ser1"));
		assertEquals(Arrays.asList("ser2/u2", "ser1/u1"), keys(results));
		// Index 1 is the ser1 user, the one with handles and two numbers.
		QuickSearchResult result = results.get(1);
		assertEquals("Firstu1", result.getFirstName());
		assertEquals("Lastu1", result.getLastName());
		assertEquals("cn=u1", result.getDn());
		assertTrue(result.isPhoto());
		assertEquals("AsciiFirstu1", result.getAsciiFirstName());
		assertEquals("AsciiLastu1", result.getAsciiLastName());
		assertEquals("Display u1", result.getDisplayName());
		assertEquals("aliasu1", result.getAlias());
		// Both typed numbers come back in the order written, although only one of them matched the
		// search.
		assertEquals(Arrays.asList(new PhoneNumberType("5553330001", "work"), new PhoneNumberType("77", "work")), result.getPhoneNumbers());
		assertEquals(Arrays.asList("h1"), result.getLdapHandleDetails().getHandles());
		assertEquals(Arrays.asList("u1@example.com"), result.getLdapHandleDetails().getEmails());
	}

	/**
	 * Three users share one number, each in a directory whose handle text is read differently.
	 */
	@Test
	public void handlesAreReadByTheirSourceAndBadJsonEndsTheSearch() throws Exception {
		store.updatePhoneNumbers(Arrays.asList(user(PhoneNumberStoreImpl.USER, "u1", "raw handles", Arrays.asList("5554440001")),
				user("AURA", "u2", "[{\"handle\":\"u2@sm\",\"type\":\"sip\"}]", Arrays.asList("5554440001")),
				user("hnd", "u3", "not json", Arrays.asList("5554440001"))), false);
		List<QuickSearchResult> results = store.findPhoneNumberDetailsInSerial("5554440001", Arrays.asList(PhoneNumberStoreImpl.USER, "AURA"));
		// For the USER source, the text comes back unparsed in userHandles.
		assertEquals("raw handles", results.get(0).getUserHandles());
		// For the second source, the JSON array comes back parsed into SMGRHandleData.
		assertEquals("u2@sm", results.get(1).getSmgrHandleData().get(0).getHandle());
		// Any other source is read as a JSON object. The bad text therefore makes the whole search
		// throw instead of skipping that user.
		assertThrows(CommonDataStoreException.class, () -> store.findPhoneNumberDetailsInSerial("5554440001", Arrays.asList("hnd")));
	}

	/**
	 * u1's 5551234567 reverses to 7654321555 and matches the prefix 7654, while u2's reverses to
	 * 0000999555 and does not. u3's 1234567 would reverse to 7654321, yet it is expected not to
	 * match, so seven digits still count as short.
	 */
	@Test
	public void reverseSearchFindsNumbersWhoseReversedFormStartsWithThePrefix() throws Exception {
		store.updatePhoneNumbers(Arrays.asList(user("rev", "u1", null, Arrays.asList("5551234567")), user("rev", "u2", null, Arrays.asList("5559990000")),
				user("rev", "u3", null, Arrays.asList("1234567"))), false);
		assertEquals(Arrays.asList("rev/u1"), keys(store.findPhoneNumberDetailsInRevese("7654", Arrays.asList("rev"))));
	}

	/**
	 * The full URI matches, but a shorter prefix of it does not, so URI search does no prefix
	 * matching.
	 */
	@Test
	public void uriSearchIsExact() throws Exception {
		store.updatePhoneNumbers(Arrays.asList(user("uri", "u1", null, Arrays.asList("5556660001"), "sip:u1@example.com")), false);
		assertEquals(Arrays.asList("uri/u1"), keys(store.findPhoneNumberExactlyForURI("sip:u1@example.com", Arrays.asList("uri"))));
		assertEquals(Collections.emptyList(), keys(store.findPhoneNumberExactlyForURI("sip:u1", Arrays.asList("uri"))));
	}

	/**
	 * The typed numbers come back as a set, so order does not matter. An unknown key gives an
	 * empty set, not null.
	 */
	@Test
	public void findAllPhoneNumbersForSourceKeyGivesTheUsersTypedNumbers() throws Exception {
		store.updatePhoneNumbers(Arrays.asList(user("all", "u1", null, Arrays.asList("5557770001", "42"))), false);
		assertEquals(new HashSet<>(Arrays.asList(new PhoneNumberType("5557770001", "work"), new PhoneNumberType("42", "work"))),
				store.findAllPhoneNumbersForSourceKey(new SourceDataKey("all", "u1")));
		assertEquals(Collections.emptySet(), store.findAllPhoneNumbersForSourceKey(new SourceDataKey("all", "nobody")));
	}

	/**
	 * Two directories share 5558880001. Deleting one of them must leave the other directory's user
	 * findable.
	 */
	@Test
	public void deleteBySourceIdRemovesOneDirectoryOnly() throws Exception {
		store.updatePhoneNumbers(Arrays.asList(user("del1", "u1", null, Arrays.asList("5558880001")), user("del1", "u2", null, Arrays.asList("5558880002")),
				user("del2", "u3", null, Arrays.asList("5558880001"))), false);
		// The sync time is set before the delete and is expected to survive it: deleteBySourceId
		// removes cached users but not their sync row.
		store.setDirectoryLastSyncTime("del1", 5L);
		store.deleteBySourceId("del1");
		assertEquals(Arrays.asList("del2/u3"), keys(store.findPhoneNumberDetailsInSerial("5558880001", Arrays.asList("del1", "del2"))));
		// 1000888555 is 5558880001 reversed, so this checks that reverse entries are removed too.
		assertEquals(Collections.emptyList(), keys(store.findPhoneNumberDetailsInRevese("1000888555", Arrays.asList("del1"))));
		// An empty set shows that the per-user cache rows are gone as well as the index rows.
		assertEquals(Collections.emptySet(), store.findAllPhoneNumbersForSourceKey(new SourceDataKey("del1", "u2")));
		assertEquals(Long.valueOf(5L), store.getAllDirectoriesLastSyncTime().get("del1"));
	}

	/**
	 * A second write for sync1 replaces 10 with 30. Each directory keeps a single value, and
	 * writing sync1 leaves sync2 untouched.
	 */
	@Test
	public void lastSyncTimeIsKeptPerDirectoryAndOverwritten() throws Exception {
		store.setDirectoryLastSyncTime("sync1", 10L);
		store.setDirectoryLastSyncTime("sync2", 20L);
		store.setDirectoryLastSyncTime("sync1", 30L);
		assertEquals(Long.valueOf(30L), store.getAllDirectoriesLastSyncTime().get("sync1"));
		assertEquals(Long.valueOf(20L), store.getAllDirectoriesLastSyncTime().get("sync2"));
	}

	/**
	 * Writes users and a sync time, then checks that every read path comes back empty.
	 */
	@Test
	public void truncateEmptiesTheThreeTables() throws Exception {
		store.updatePhoneNumbers(Arrays.asList(user("trn", "u1", null, Arrays.asList("5559990001"))), false);
		store.setDirectoryLastSyncTime("trn", 1L);
		store.truncatePhoneRelatedData();
		assertEquals(Collections.emptyList(), keys(store.findPhoneNumberDetailsInSerial("5559990001", Arrays.asList("trn"))));
		assertEquals(Collections.emptySet(), store.findAllPhoneNumbersForSourceKey(new SourceDataKey("trn", "u1")));
		// Expects an empty map rather than null, which also means the sync rows written by other
		// tests are cleared.
		assertTrue(store.getAllDirectoriesLastSyncTime().isEmpty());
	}

	/**
	 * The rows are inserted straight into server_configuration, a table outside the three cache
	 * tables.
	 */
	@Test
	public void uniqueIdAttributeFollowsTheDirectoryServerType() throws Exception {
		String insert = "INSERT INTO cas_common_data.server_configuration (server_id, server_type) VALUES (?, ?)";
		sessionFactory.getSession().execute(insert, "uid-ad", "ActiveDirectory_2019");
		sessionFactory.getSession().execute(insert, "uid-azure", "AZURE_AD");
		sessionFactory.getSession().execute(insert, "uid-other", "OpenLDAP");
		// The first two types map to objectGUID and the third to null, so an unrecognised type
		// gives null rather than a default.
		assertEquals("objectGUID", store.getTypeUniqueIdForGivenDirectory("uid-ad"));
		assertEquals("objectGUID", store.getTypeUniqueIdForGivenDirectory("uid-azure"));
		assertNull(store.getTypeUniqueIdForGivenDirectory("uid-other"));
	}
}
