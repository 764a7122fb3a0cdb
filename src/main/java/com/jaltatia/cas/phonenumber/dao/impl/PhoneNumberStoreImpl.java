/*
 * Keeps a Cassandra-backed cache of directory users' phone numbers and answers lookups against it.
 * Each user is held in cache_phone_number as a set of numbers keyed by source_id and source_key.
 * Each stored number also gets a row in cache_phone_number_index, plus a reversed row when it is
 * at least ten characters long, so a number can be found by exact match or by a range on its
 * reversed form. updatePhoneNumbers first removes the index rows listed in a user's stored set and
 * then writes both tables again; the search methods turn index rows into QuickSearchResult objects
 * through formReturnList. Static methods build the chained upgrade steps that create and alter
 * these tables, and a separate table records each directory's last sync time.
 */
package com.jaltatia.cas.phonenumber.dao.impl;

import static com.datastax.driver.core.querybuilder.QueryBuilder.eq;
import static com.datastax.driver.core.querybuilder.QueryBuilder.gte;
import static com.datastax.driver.core.querybuilder.QueryBuilder.lte;

import com.jaltatia.cas.common.CommonUtils;
import com.jaltatia.cas.common.DirectoryTypesEnum;
import com.jaltatia.cas.common.json.PojoMapper;
import com.jaltatia.cas.drs.common.SMGRHandleData;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;
import com.jaltatia.cas.phonenumber.dao.PhoneNumberStore;
import com.jaltatia.cas.phonenumber.dao.common.LdapHandleDetails;
import com.jaltatia.cas.phonenumber.dao.common.PhoneNumberType;
import com.jaltatia.cas.phonenumber.dao.common.QuickSearchResult;
import com.jaltatia.cas.phonenumber.dao.common.SourceDataKey;
import com.jaltatia.cas.phonenumber.dao.common.UserPhoneNumberInfo;
import com.jaltatia.cas.stores.cassandra.AbstractCassandraDataStoreBase;
import com.jaltatia.cas.stores.cassandra.CassandraPreparedStatement;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;
import com.jaltatia.cas.stores.cassandra.SessionFactory;
import com.jaltatia.cas.stores.cassandra.utils.DataStoreUtils;
import com.jaltatia.cas.upgrade.step.AddColumnUpgradeStep;
import com.jaltatia.cas.upgrade.step.AddTableUpgradeStep;
import com.jaltatia.cas.upgrade.step.ColumnDefinition;
import com.jaltatia.cas.upgrade.step.DropColumnStep;
import com.jaltatia.cas.upgrade.step.UpgradeStep;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.querybuilder.Select;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All prepared statements are built once in the constructor and reused by every call. The values
 * passed to executeBase must follow the bind-marker order fixed there.
 */
public class PhoneNumberStoreImpl extends AbstractCassandraDataStoreBase implements PhoneNumberStore {
	/**
	 * Source id whose handle JSON formReturnList parses as a list of SMGRHandleData.
	 */
	private static final String  AURA = "AURA";
	/**
	 * Table to hold the Phone Numbers
	 */
	private static final String PHONE_NUMBER_TABLE = "cache_phone_number";
	/**
	 * Lookup table with one row per number per user: is_serial is true for the number as given and
	 * false for its reversed form. Each row also carries names, handle JSON and phone-number JSON,
	 * so a search hit needs no second read of cache_phone_number.
	 */
	private static final String PHONE_NUMBER_INDEX_TABLE = "cache_phone_number_index";
	private static final String PHONE_NUMBER_TABLE_SOURCE_ID = "source_id";
	private static final String PHONE_NUMBER_TABLE_SOURCE_KEY = "source_key";
	/**
	 * In cache_phone_number this column is a set of text holding the plain numbers. In the index
	 * table the same name is a text column holding JSON of the PhoneNumberType list, as the
	 * upgrade steps declare.
	 */
	private static final String PHONE_NUMBER_TABLE_PHONE_NUMBERS = "phone_numbers";
	private static final String PHONE_NUMBER_TABLE_FIRST_NAME = "first_name";
	private static final String PHONE_NUMBER_TABLE_LAST_NAME = "last_name";
	
	private static final String PHONE_NUMBER_INDEX_TABLE_SOURCE_ID = "source_id";
	private static final String PHONE_NUMBER_INDEX_TABLE_IS_SERIAL = "is_serial";
	private static final String PHONE_NUMBER_INDEX_TABLE_PHONE_NUMBER = "phone_number";
	private static final String PHONE_NUMBER_INDEX_TABLE_SOURCE_KEY = "source_key";
	private static final String PHONE_NUMBER_INDEX_TABLE_FIRST_NAME = "first_name";
	private static final String PHONE_NUMBER_INDEX_TABLE_LAST_NAME = "last_name";
	

	/**
	 * JSON text whose shape depends on source_id: a raw string for USER, a list of SMGRHandleData
	 * for AURA, and LdapHandleDetails for any other source (see formReturnList).
	 */
	public static final String PHONE_NUMBER_INDEX_TABLE_HANDLES_AND_EMAILS = "handles_and_emails";
	
	/**
	 * One row per directory id, holding its last sync time as a bigint.
	 */
	public static final String CACHE_PHONE_NUMBER_LAST_SYNC = "cache_phone_number_last_sync";
	private static final String CACHE_PHONE_NUMBER_LAST_SYNC_SRC_ID = "source_id";	
	private static final String CACHE_PHONE_NUMBER_LAST_SYNC_LAST_TIME = "last_time";
	
	
	private static final String PHONE_NUMBER_INDEX_TABLE_IS_PHOTO_PRESENT = "is_photo_present";
	
	public static final String ASCII_FIRST_NAME  = "ascii_first_name";
	public static final String ASCII_LAST_NAME  = "ascii_last_name";
	public static final String DISPLAY_NAME  = "display_name";
	public static final String ALIAS  = "alias";
	public static final String DN  = "dn";	

	
	private static final Logger LOGGER =  LoggerManager.getLogger(PhoneNumberStoreImpl.class.getName());
	private static final String KEY_SPACE = "cas_common_data";
	
	/**
	 * Table and columns read by getTypeUniqueIdForGivenDirectory to find a directory's server
	 * type.
	 */
	private static final String SERVER_CONFIGURATION = "server_configuration";
	private static final String SERVER_ID = "server_id";
	private static final String SERVER_TYPE = "server_type";
	/**
	 * Source id whose handles formReturnList keeps as the raw string.
	 */
	public static final String USER = "USER";
	
	/**
	 * Maps a directory server_type to the attribute name used as its unique id.
	 * getTypeUniqueIdForGivenDirectory yields null for any type not listed here.
	 */
	public static final Map<String,String> DIR_UNIQUE_ID_MAPPINGS = new HashMap<>();
	/**
	 * Deletes a single index row; the bind order is source_id, source_key, is_serial,
	 * phone_number.
	 */
	private CassandraPreparedStatement phoneNumberCacheHandleIndexDeleteWithSourceKey;
	/**
	 * The bind order follows the column list in the constructor: source_id, is_serial,
	 * phone_number, source_key, first and last name, handles JSON, phone-number JSON, photo flag,
	 * ascii first and last name, display name, alias, dn.
	 */
	private CassandraPreparedStatement phoneNumberCacheHandleIndexInsert;
	/**
	 * Exact-number lookup across all users of one source; the bind order is source_id,
	 * phone_number, is_serial.
	 */
	private CassandraPreparedStatement phoneNumberCacheHandleIndexSelect;
	/**
	 * Like the exact lookup but narrowed to one user; the bind order is source_id, source_key,
	 * phone_number, is_serial.
	 */
	private CassandraPreparedStatement phoneNumberCacheHandleIndexSelectWithSourceKey;
	
	/**
	 * Returns the source_key of every index row of a source. A user with several numbers therefore
	 * appears once per row.
	 */
	private CassandraPreparedStatement phoneNumberCacheHandleIndexSelectSourceKeys;
	
	/**
	 * Delete all phone numbers of a source key
	 */
	private CassandraPreparedStatement phoneNumberCacheHandleDelete;
	
	/**
	 * Insert phone number into cache along with their source infos
	 */
	private CassandraPreparedStatement phoneNumberCacheHandleInsert;
	/**
	 * Reads a user's row in cache_phone_number, including the stored number set that
	 * deletePhoneNumbers and findAllPhoneNumbersForSourceKey walk.
	 */
	private CassandraPreparedStatement phoneNumberCacheHandleSelect;
	
	/**
	 * If number >= 10 digits, reverse lookup cassandra.
	 */
	private CassandraPreparedStatement phoneNumberCacheHandleIndexSelectRev;	
	
	static {
		// Keys must equal the server_type values stored in server_configuration. Every type listed
		// here maps to objectGUID.
		DIR_UNIQUE_ID_MAPPINGS.put("ActiveDirectory_2012", "objectGUID");		
		DIR_UNIQUE_ID_MAPPINGS.put("ActiveDirectory_2008", "objectGUID");
		DIR_UNIQUE_ID_MAPPINGS.put("ActiveDirectory_2016", "objectGUID");
		DIR_UNIQUE_ID_MAPPINGS.put("ActiveDirectory_2019", "objectGUID");	
		DIR_UNIQUE_ID_MAPPINGS.put(DirectoryTypesEnum.AZURE_AD.toString(), "objectGUID");
	}
	
	
	/**
	 * Uses a session factory bound to cas_common_data, the keyspace every statement in this class
	 * targets.
	 */
	public PhoneNumberStoreImpl() {
		this(new SessionFactory(KEY_SPACE));

	}
	
	public PhoneNumberStoreImpl(SessionFactory sessionFactory) {
		super(sessionFactory);
		// The bind order is source_id, source_key, the phone_numbers set, first name, last name,
		// dn. The dn column exists in this table only once addDnColumnInPhoneNumber has run.
		this.phoneNumberCacheHandleInsert= new CassandraPreparedStatement(sessionFactory, QueryBuilder.insertInto(KEY_SPACE, PHONE_NUMBER_TABLE)
				.values(
						new String[] 
							{PHONE_NUMBER_TABLE_SOURCE_ID, PHONE_NUMBER_TABLE_SOURCE_KEY,
								PHONE_NUMBER_TABLE_PHONE_NUMBERS, PHONE_NUMBER_TABLE_FIRST_NAME, PHONE_NUMBER_TABLE_LAST_NAME,DN}, 
						new Object[] {QueryBuilder.bindMarker(), QueryBuilder.bindMarker(),QueryBuilder.bindMarker(), QueryBuilder.bindMarker(), QueryBuilder.bindMarker(),
								QueryBuilder.bindMarker()}));
		
		this.phoneNumberCacheHandleIndexInsert = new CassandraPreparedStatement(sessionFactory, QueryBuilder.insertInto(KEY_SPACE, PHONE_NUMBER_INDEX_TABLE)
				.values(
						new String[] 
							{PHONE_NUMBER_INDEX_TABLE_SOURCE_ID, PHONE_NUMBER_INDEX_TABLE_IS_SERIAL,
								PHONE_NUMBER_INDEX_TABLE_PHONE_NUMBER, PHONE_NUMBER_INDEX_TABLE_SOURCE_KEY,
								PHONE_NUMBER_INDEX_TABLE_FIRST_NAME, PHONE_NUMBER_INDEX_TABLE_LAST_NAME,
								PHONE_NUMBER_INDEX_TABLE_HANDLES_AND_EMAILS,
								PHONE_NUMBER_TABLE_PHONE_NUMBERS, PHONE_NUMBER_INDEX_TABLE_IS_PHOTO_PRESENT,
								ASCII_FIRST_NAME,ASCII_LAST_NAME,DISPLAY_NAME,ALIAS,DN
								}, 
								new Object[] {QueryBuilder.bindMarker(), QueryBuilder.bindMarker(), QueryBuilder.bindMarker(), QueryBuilder.bindMarker(),
										QueryBuilder.bindMarker(), QueryBuilder.bindMarker(), QueryBuilder.bindMarker(), QueryBuilder.bindMarker(),
										QueryBuilder.bindMarker(), QueryBuilder.bindMarker(), QueryBuilder.bindMarker(),
										QueryBuilder.bindMarker(), QueryBuilder.bindMarker(), QueryBuilder.bindMarker()
										}));		
		this.phoneNumberCacheHandleIndexDeleteWithSourceKey = new CassandraPreparedStatement(sessionFactory, QueryBuilder.delete()
				.from(KEY_SPACE, PHONE_NUMBER_INDEX_TABLE)
				.where(eq(PHONE_NUMBER_INDEX_TABLE_SOURCE_ID, QueryBuilder.bindMarker()))
				.and(eq(PHONE_NUMBER_INDEX_TABLE_SOURCE_KEY,  QueryBuilder.bindMarker()))
				.and(eq(PHONE_NUMBER_INDEX_TABLE_IS_SERIAL,  QueryBuilder.bindMarker()))
				.and(eq(PHONE_NUMBER_INDEX_TABLE_PHONE_NUMBER,  QueryBuilder.bindMarker())));
		
		// Values must be passed in this marker order (source_id, phone_number, is_serial), not in
		// the order of the table's key columns.
		this.phoneNumberCacheHandleIndexSelect = new CassandraPreparedStatement(sessionFactory, QueryBuilder.select()
				.from(KEY_SPACE, PHONE_NUMBER_INDEX_TABLE)
				.where(eq(PHONE_NUMBER_INDEX_TABLE_SOURCE_ID, QueryBuilder.bindMarker()))
				.and(eq(PHONE_NUMBER_INDEX_TABLE_PHONE_NUMBER, QueryBuilder.bindMarker()))
				.and(eq(PHONE_NUMBER_INDEX_TABLE_IS_SERIAL, QueryBuilder.bindMarker())));	
		
		this.phoneNumberCacheHandleIndexSelectWithSourceKey = new CassandraPreparedStatement(sessionFactory, QueryBuilder.select()
				.from(KEY_SPACE, PHONE_NUMBER_INDEX_TABLE)
				.where(eq(PHONE_NUMBER_INDEX_TABLE_SOURCE_ID, QueryBuilder.bindMarker()))
				.and(eq(PHONE_NUMBER_INDEX_TABLE_SOURCE_KEY, QueryBuilder.bindMarker()))
				.and(eq(PHONE_NUMBER_INDEX_TABLE_PHONE_NUMBER, QueryBuilder.bindMarker()))
				.and(eq(PHONE_NUMBER_INDEX_TABLE_IS_SERIAL, QueryBuilder.bindMarker())));	
		
		// The range applies to phone_number while source_id and is_serial are fixed by equality.
		// This matches the key column order declared in createInitialUpgradeSteps.
		this.phoneNumberCacheHandleIndexSelectRev = new CassandraPreparedStatement(sessionFactory, QueryBuilder.select()
				.from(KEY_SPACE, PHONE_NUMBER_INDEX_TABLE)
				.where(eq(PHONE_NUMBER_INDEX_TABLE_SOURCE_ID, QueryBuilder.bindMarker()))
				.and(gte(PHONE_NUMBER_INDEX_TABLE_PHONE_NUMBER, QueryBuilder.bindMarker()))
				.and(lte(PHONE_NUMBER_INDEX_TABLE_PHONE_NUMBER, QueryBuilder.bindMarker()))
				.and(eq(PHONE_NUMBER_INDEX_TABLE_IS_SERIAL, QueryBuilder.bindMarker())));	
		
		this.phoneNumberCacheHandleIndexSelectSourceKeys = new CassandraPreparedStatement(sessionFactory, QueryBuilder.select(PHONE_NUMBER_INDEX_TABLE_SOURCE_KEY)
				.from(KEY_SPACE, PHONE_NUMBER_INDEX_TABLE)
				.where(eq(PHONE_NUMBER_INDEX_TABLE_SOURCE_ID, QueryBuilder.bindMarker())));	
		
		
		// Removes the whole user row. deletePhoneNumbers pairs it with the per-number index
		// deletes.
		this.phoneNumberCacheHandleDelete = new CassandraPreparedStatement(sessionFactory, QueryBuilder.delete()
				.from(KEY_SPACE, PHONE_NUMBER_TABLE)
				.where(eq(PHONE_NUMBER_TABLE_SOURCE_ID, QueryBuilder.bindMarker()))
				.and(eq(PHONE_NUMBER_TABLE_SOURCE_KEY,  QueryBuilder.bindMarker())));
		
		this.phoneNumberCacheHandleSelect = new CassandraPreparedStatement(sessionFactory, QueryBuilder.select()
				.from(KEY_SPACE, PHONE_NUMBER_TABLE)
				.where(eq(PHONE_NUMBER_TABLE_SOURCE_ID, QueryBuilder.bindMarker()))
				.and(eq(PHONE_NUMBER_TABLE_SOURCE_KEY, QueryBuilder.bindMarker())));
		
		
	}
	
	
	
	/**
	 * Create initial cassandra tables.
	 */
	public static Collection<UpgradeStep> createInitialUpgradeSteps(
			SessionFactory sessionFactory, String startingVersion,
			String resultingVersion) {
		
		// Chains three table creations through the intermediate versions startingVersion_a and
		// startingVersion_b. Each step starts at the version the previous one ends at, and the
		// last step ends at resultingVersion.
		List<UpgradeStep> upgradeSteps= new LinkedList<>();
		upgradeSteps.add(new AddTableUpgradeStep(sessionFactory, startingVersion,
				startingVersion+"_a", KEY_SPACE, PHONE_NUMBER_TABLE, Arrays.asList(
						new ColumnDefinition(PHONE_NUMBER_TABLE_SOURCE_ID, DataType.text()), 
						new ColumnDefinition(PHONE_NUMBER_TABLE_SOURCE_KEY, DataType.text()), 
						new ColumnDefinition(PHONE_NUMBER_TABLE_PHONE_NUMBERS, DataType.set(DataType.text(), true)), 
						new ColumnDefinition(PHONE_NUMBER_TABLE_FIRST_NAME, DataType.text()), 
						new ColumnDefinition(PHONE_NUMBER_TABLE_LAST_NAME, DataType.text())
						), Arrays.asList(PHONE_NUMBER_TABLE_SOURCE_ID, PHONE_NUMBER_TABLE_SOURCE_KEY)));

		// Key columns are listed as source_id, is_serial, phone_number, source_key. The reverse
		// range query depends on phone_number coming right after the two equality-bound columns.
		upgradeSteps.add(new AddTableUpgradeStep(sessionFactory, startingVersion + "_a",
				startingVersion + "_b", KEY_SPACE, PHONE_NUMBER_INDEX_TABLE, Arrays.asList(
						new ColumnDefinition(PHONE_NUMBER_INDEX_TABLE_SOURCE_ID,
								DataType.text()), new ColumnDefinition(PHONE_NUMBER_INDEX_TABLE_IS_SERIAL,
										DataType.cboolean()), new ColumnDefinition(PHONE_NUMBER_INDEX_TABLE_PHONE_NUMBER,
												DataType.text()), new ColumnDefinition(PHONE_NUMBER_INDEX_TABLE_SOURCE_KEY,
														DataType.text()), new ColumnDefinition(PHONE_NUMBER_INDEX_TABLE_FIRST_NAME, DataType.text()),
																new ColumnDefinition(PHONE_NUMBER_INDEX_TABLE_LAST_NAME, DataType.text())), Arrays.asList(
																		PHONE_NUMBER_INDEX_TABLE_SOURCE_ID, PHONE_NUMBER_INDEX_TABLE_IS_SERIAL, PHONE_NUMBER_INDEX_TABLE_PHONE_NUMBER,
																		PHONE_NUMBER_INDEX_TABLE_SOURCE_KEY)));
																		
		upgradeSteps.add(new AddTableUpgradeStep(sessionFactory, startingVersion + "_b",
		resultingVersion, KEY_SPACE, CACHE_PHONE_NUMBER_LAST_SYNC, Arrays.asList(
						new ColumnDefinition(CACHE_PHONE_NUMBER_LAST_SYNC_SRC_ID,
								DataType.text()), new ColumnDefinition(CACHE_PHONE_NUMBER_LAST_SYNC_LAST_TIME,
										DataType.bigint())), Arrays.asList(
																		CACHE_PHONE_NUMBER_LAST_SYNC_SRC_ID)));
																		
		return upgradeSteps;
	}
	
	/**
	 * Drops the index table's phone_numbers column and adds it back as text, then does the same
	 * for last_time in the sync table. Dropping a column in Cassandra discards its stored values,
	 * so existing rows have those columns empty afterwards.
	 */
	public static Collection<UpgradeStep> updateTableColumn(SessionFactory sessionFactory, String startingVersion, String resultingVersion) {
		List<UpgradeStep> upgradeSteps= new LinkedList<>();
		
		upgradeSteps.add(new DropColumnStep(sessionFactory, startingVersion, startingVersion + "_a", KEY_SPACE, PHONE_NUMBER_INDEX_TABLE, new ColumnDefinition(PHONE_NUMBER_TABLE_PHONE_NUMBERS, DataType.text())));
		upgradeSteps.add(new AddColumnUpgradeStep(sessionFactory, startingVersion+"_a", startingVersion + "_b", KEY_SPACE, PHONE_NUMBER_INDEX_TABLE, new ColumnDefinition(PHONE_NUMBER_TABLE_PHONE_NUMBERS, DataType.text())));
		// Passes startingVersion_b so the helper's two steps continue the chain and end at
		// resultingVersion.
		upgradeSteps.addAll(alterSynTimeTableforSyncTimeColumn(sessionFactory, startingVersion+"_b", resultingVersion));
		return upgradeSteps;
	}

	private static Collection<UpgradeStep> alterSynTimeTableforSyncTimeColumn(SessionFactory sessionFactory,
			String startingVersion, String resultingVersion) {
		List<UpgradeStep> upgradeSteps= new LinkedList<>();
		upgradeSteps.add(new DropColumnStep(sessionFactory, startingVersion, startingVersion + "_a", KEY_SPACE, CACHE_PHONE_NUMBER_LAST_SYNC, new ColumnDefinition(CACHE_PHONE_NUMBER_LAST_SYNC_LAST_TIME, DataType.bigint())));
		upgradeSteps.add(new AddColumnUpgradeStep(sessionFactory, startingVersion+"_a", resultingVersion, KEY_SPACE, CACHE_PHONE_NUMBER_LAST_SYNC, new ColumnDefinition(CACHE_PHONE_NUMBER_LAST_SYNC_LAST_TIME, DataType.bigint())));
		return upgradeSteps;
	}
	
	/**
	 * Alter Phone Number Index Table
	 */
	public static  Collection<UpgradeStep> alterPhoneNumberIndexTableUpgradeSteps(
			SessionFactory sessionFactory, String versionFrom,
			String resultingVersionVal) {
		
		List<UpgradeStep> upgradeSteps= new LinkedList<>();
		// Adds phone_numbers as text and then handles_and_emails, chained through versionFrom_a.
		upgradeSteps.add(new AddColumnUpgradeStep(sessionFactory, versionFrom, versionFrom+"_a", KEY_SPACE, PHONE_NUMBER_INDEX_TABLE, new ColumnDefinition(PHONE_NUMBER_TABLE_PHONE_NUMBERS, DataType.text())));
		upgradeSteps.add(new AddColumnUpgradeStep(sessionFactory, versionFrom+"_a", resultingVersionVal, KEY_SPACE, PHONE_NUMBER_INDEX_TABLE, new ColumnDefinition(PHONE_NUMBER_INDEX_TABLE_HANDLES_AND_EMAILS, DataType.text())));
		
		return upgradeSteps;
		
	}
	
	/**
	 * A single step that adds the boolean is_photo_present column, which formReturnList reads
	 * back.
	 */
	public static  Collection<UpgradeStep> addPhotoRelatedColumnInPhoneNumber(
			SessionFactory sessionFactory, String versionFrom,
			String resultingVersionVal) {
		List<UpgradeStep> upgradeSteps= new LinkedList<>();
		upgradeSteps.add(new AddColumnUpgradeStep(sessionFactory, versionFrom, resultingVersionVal, KEY_SPACE, PHONE_NUMBER_INDEX_TABLE, new ColumnDefinition(PHONE_NUMBER_INDEX_TABLE_IS_PHOTO_PRESENT, DataType.cboolean())));

		return upgradeSteps;
	}

	/**
	 * Adds dn, which both inserts write, to cache_phone_number and then to cache_phone_number_index.
	 */
	public static  Collection<UpgradeStep> addDnColumnInPhoneNumber(
			SessionFactory sessionFactory, String versionFrom,
			String resultingVersionVal) {
		List<UpgradeStep> upgradeSteps= new LinkedList<>();
		upgradeSteps.add(new AddColumnUpgradeStep(sessionFactory, versionFrom, versionFrom + "_a", KEY_SPACE, PHONE_NUMBER_TABLE, new ColumnDefinition(DN, DataType.text())));
		upgradeSteps.add(new AddColumnUpgradeStep(sessionFactory, versionFrom + "_a", resultingVersionVal, KEY_SPACE, PHONE_NUMBER_INDEX_TABLE, new ColumnDefinition(DN, DataType.text())));
		return upgradeSteps;
	}
	/**
	 * Adds the ascii first name, ascii last name, display name and alias columns, one per step,
	 * chained through _a, _b and _c.
	 */
	public static  Collection<UpgradeStep> addColumnsPhoneNumberIndexTableUpgradeSteps(SessionFactory sessionFactory, String versionFrom, String resultingVersionVal) {
		List<UpgradeStep> upgradeSteps= new LinkedList<>();	
		
		upgradeSteps.add(new AddColumnUpgradeStep(sessionFactory, versionFrom, versionFrom + "_a", KEY_SPACE, PHONE_NUMBER_INDEX_TABLE, new ColumnDefinition(ASCII_FIRST_NAME, DataType.text())));
		upgradeSteps.add(new AddColumnUpgradeStep(sessionFactory, versionFrom + "_a", versionFrom + "_b", KEY_SPACE, PHONE_NUMBER_INDEX_TABLE, new ColumnDefinition(ASCII_LAST_NAME, DataType.text())));
		upgradeSteps.add(new AddColumnUpgradeStep(sessionFactory, versionFrom + "_b", versionFrom + "_c", KEY_SPACE, PHONE_NUMBER_INDEX_TABLE, new ColumnDefinition(DISPLAY_NAME, DataType.text())));
		upgradeSteps.add(new AddColumnUpgradeStep(sessionFactory, versionFrom + "_c", resultingVersionVal, KEY_SPACE, PHONE_NUMBER_INDEX_TABLE, new ColumnDefinition(ALIAS, DataType.text())));
		
		
		return upgradeSteps;
	}
	
	/**
	 * Tests character length, not digit count: "123-456-78" has 10 characters and passes. This
	 * test decides whether a reversed row is written and deleted, so addPhoneNumbers and
	 * deletePhoneNumbers must keep using the same one.
	 */
	private boolean isGreaterEqualThanDigits(String phoneNumber){		
		return (phoneNumber.length()>=10)?true:false;		
	}
	
	/**
	 * Reverses the character order, so "1234567890" becomes "0987654321". A search on trailing
	 * digits then becomes a prefix range on the index.
	 */
	private String reversePhoneNumber(String phoneNumber) {
		return (new StringBuilder(phoneNumber)).reverse().toString();
		
	}

	/**
	 * A null or empty batch does nothing. Unless ignoreExistingDataCheck is true, every delete in
	 * the batch runs before any insert, so two entries for the same user do not wipe each other's
	 * freshly written rows. Passing true skips the deletes, and index rows for numbers a user no
	 * longer has stay in place.
	 */
	@Override
	public void updatePhoneNumbers(List<UserPhoneNumberInfo> batchOfUsers, boolean ignoreExistingDataCheck)
			throws CommonDataStoreException {
		
		if(false == CommonUtils.isCollectionNullOrEmpty(batchOfUsers)){
			LOGGER.logBuilderFinest("batch of users ",batchOfUsers);
			
			if(!ignoreExistingDataCheck){
				for(UserPhoneNumberInfo userPhoneNumberInfo : batchOfUsers){
					deletePhoneNumbers(userPhoneNumberInfo);
				}
			}
			
			for(UserPhoneNumberInfo userPhoneNumberInfo : batchOfUsers){
				try {
					addPhoneNumbers(userPhoneNumberInfo);
				} catch (IOException e) {
					// JSON conversion failures are wrapped, so callers see only
					// CommonDataStoreException.
					throw new CommonDataStoreException("Exception in json conversion ", e);
				}
			}

		}
	}

	/**
	 * Writes one serial index row per number, plus a reversed row for numbers of ten or more
	 * characters, and then the user's main row. With numbers {"12345", "1234567890"}, three index
	 * rows result: serial 12345, serial 1234567890 and reversed 0987654321. Nothing is written
	 * when the phone number set is null or empty.
	 */
	private void addPhoneNumbers(UserPhoneNumberInfo userPhoneNumberInfo) throws CommonDataStoreException, IOException {
		String dirID = userPhoneNumberInfo.getDirId();
		String dirKey = userPhoneNumberInfo.getDirKey();
		Set<String> newNumbers = userPhoneNumberInfo.getPhoneNumbers();
		List<PhoneNumberType> actualNewNumbers = userPhoneNumberInfo.getActualPhoneNumbers();
		String firstName = userPhoneNumberInfo.getFirstName();
		String lastName = userPhoneNumberInfo.getLastName();
		String emailAndHandlesStagingDataJSON = userPhoneNumberInfo.getEmailAndHandlesStagingDataJSON();
		boolean is_photo_present = userPhoneNumberInfo.isPhoto();
		String asciiFirstName = userPhoneNumberInfo.getAsciiFirstName();
		String asciiLastName = userPhoneNumberInfo.getAsciiLastName();
		String alias = userPhoneNumberInfo.getAlias();
		String displayName = userPhoneNumberInfo.getDisplayName();
		String dn = userPhoneNumberInfo.getDn();
		if(!CommonUtils.isCollectionNullOrEmpty(newNumbers)){
			
			// Additional numbers join the set before indexing. They are therefore indexed and also
			// stored in the main row's set, which deletePhoneNumbers later reads to find the index
			// rows to remove.
			newNumbers.addAll(userPhoneNumberInfo.getAdditionalNumbers());
			for(String oneOfnewNumber : newNumbers){
				try {
					LOGGER.logBuilderInfo("Printing new numbers object ",actualNewNumbers);
					LOGGER.logBuilderInfo("Printing new numbers ",PojoMapper.toJson(actualNewNumbers, false));

					// Every index row of the user gets the same JSON of the full actual-number
					// list, not just the one number that row is keyed by.
					executeBase(phoneNumberCacheHandleIndexInsert, dirID, Boolean.TRUE, oneOfnewNumber, dirKey, firstName,lastName, emailAndHandlesStagingDataJSON, PojoMapper.toJson(actualNewNumbers, false), is_photo_present, asciiFirstName,asciiLastName,displayName,alias,dn);
				} catch (IOException e) {
					throw new CommonDataStoreException("Unable to convert to json ", e);
				}
				if(isGreaterEqualThanDigits(oneOfnewNumber)){
					String revNum = reversePhoneNumber(oneOfnewNumber);
					executeBase(phoneNumberCacheHandleIndexInsert, dirID, Boolean.FALSE, revNum, dirKey, firstName,lastName, emailAndHandlesStagingDataJSON, PojoMapper.toJson(actualNewNumbers, false), is_photo_present, asciiFirstName,asciiLastName,displayName,alias,dn);
				}
				
			}		
			// Written after the index rows. Its number set is the only record deletePhoneNumbers
			// uses to find those index rows, so a number indexed but absent here would not be
			// removed by it.
			executeBase(phoneNumberCacheHandleInsert, dirID, dirKey, newNumbers,firstName ,lastName,dn);
		}
		
	}

	/**
	 * Reads the user's main row and, for each stored number, deletes its serial index row, plus
	 * its reversed row when the number has ten or more characters; then it deletes the main row. A
	 * null or empty dirId or dirKey only logs a warning, and a user with no main row leaves
	 * nothing to delete.
	 */
	private void deletePhoneNumbers(UserPhoneNumberInfo userPhoneNumberInfo) throws CommonDataStoreException {
		String dirID = userPhoneNumberInfo.getDirId();
		String dirKey = userPhoneNumberInfo.getDirKey();
		Iterator<Row> resultIterator =  null;
		if(!CommonUtils.isAnyStringsNullOrEmpty(dirID, dirKey)){
			resultIterator = executeBase(phoneNumberCacheHandleSelect, dirID, dirKey).iterator();
		}else{
			LOGGER.logBuilderWarn("In Phone number delete Dir id ",dirID,"  dirkey ",dirKey," is coming null ... ");
		}
		if(null != resultIterator){
			while(resultIterator.hasNext()){
				Row resultOfOneUser = resultIterator.next();
				String dirIdOfUser = resultOfOneUser.getString(PHONE_NUMBER_TABLE_SOURCE_ID);
				String dirKeyOfUser = resultOfOneUser.getString(PHONE_NUMBER_TABLE_SOURCE_KEY);
				Set<String> oldPhoneNumbersOfGivenUser = resultOfOneUser.getSet(PHONE_NUMBER_TABLE_PHONE_NUMBERS, String.class);
				for(String eachNumber : oldPhoneNumbersOfGivenUser){
					// Key values come from the stored row rather than the argument, and they
					// follow the delete statement's marker order.
					executeBase(phoneNumberCacheHandleIndexDeleteWithSourceKey, dirIdOfUser, dirKeyOfUser, Boolean.TRUE, eachNumber);
					if(isGreaterEqualThanDigits(eachNumber)){
						String revNumber = reversePhoneNumber(eachNumber);
						executeBase(phoneNumberCacheHandleIndexDeleteWithSourceKey, dirIdOfUser, dirKeyOfUser, Boolean.FALSE, revNumber);						
					}
				}
				executeBase(phoneNumberCacheHandleDelete, dirIdOfUser, dirKeyOfUser);
				
			}
		}
	}
	/**
	 * Builds a map from directory id to last sync time by scanning the whole sync table. The
	 * driver's getLong returns 0 for a null last_time.
	 */
	@Override
	public Map<String, Long> getAllDirectoriesLastSyncTime() throws CommonDataStoreException {
		Map<String, Long> directoryWithLastTime = new HashMap<>();
		Statement setOfDirectoriesAlongWithTime = QueryBuilder.select().all().from(KEY_SPACE,PhoneNumberStoreImpl.CACHE_PHONE_NUMBER_LAST_SYNC);
		Iterator<Row> resultIterator = executeBase(setOfDirectoriesAlongWithTime).iterator();
		while(resultIterator.hasNext()){
			Row rowOfOneDirectory = resultIterator.next();
			String dirId = rowOfOneDirectory.getString(CACHE_PHONE_NUMBER_LAST_SYNC_SRC_ID);
			Long lastTimeForDir = rowOfOneDirectory.getLong(CACHE_PHONE_NUMBER_LAST_SYNC_LAST_TIME);
			directoryWithLastTime.put(dirId, lastTimeForDir);
		}
		return directoryWithLastTime;
	}

	@Override
	public void setDirectoryLastSyncTime(String dirID, Long lastTimeSync) throws CommonDataStoreException {
		// A Cassandra insert overwrites an existing row with the same key, so this replaces any
		// earlier time stored for dirID.
		Statement statement = QueryBuilder.insertInto(KEY_SPACE, PhoneNumberStoreImpl.CACHE_PHONE_NUMBER_LAST_SYNC).value(PhoneNumberStoreImpl.CACHE_PHONE_NUMBER_LAST_SYNC_SRC_ID, dirID).value(PhoneNumberStoreImpl.CACHE_PHONE_NUMBER_LAST_SYNC_LAST_TIME, lastTimeSync);
		executeBase(statement);
	}

	@Override
	public void truncatePhoneRelatedData() throws CommonDataStoreException {
		DataStoreUtils.truncateOrDeleteAllRowsInTable(KEY_SPACE, CACHE_PHONE_NUMBER_LAST_SYNC, getSessionFactory());
		DataStoreUtils.truncateOrDeleteAllRowsInTable(KEY_SPACE, PHONE_NUMBER_TABLE, getSessionFactory());
		DataStoreUtils.truncateOrDeleteAllRowsInTable(KEY_SPACE, PHONE_NUMBER_INDEX_TABLE, getSessionFactory());	
		LOGGER.logBuilderFinest("Truncated tables ", CACHE_PHONE_NUMBER_LAST_SYNC," ", PHONE_NUMBER_TABLE," ", PHONE_NUMBER_INDEX_TABLE );
	}


	@Override
	public List<QuickSearchResult> findPhoneNumberDetailsInSerial(String phoneNumber, List<String> sources) throws CommonDataStoreException {
		List<QuickSearchResult> quickSearchResults = new ArrayList<>();
		LOGGER.logBuilderFiner("Searching phone number -  quick search -  ",phoneNumber, " sources ",sources);
		LOGGER.logBuilderFinest("Serial Query String ",phoneNumberCacheHandleIndexSelect);
		for (String source : sources) {
			// The arguments (source, phoneNumber, true) follow the prepared select's marker order.
			quickSearchResults.addAll(formReturnList(executeBase(phoneNumberCacheHandleIndexSelect, source, phoneNumber, true).iterator()));
			
		}	
		return quickSearchResults;			
	}

	@Override
	public List<QuickSearchResult> findPhoneNumberDetailsInRevese(String phoneNumber, List<String> sources) throws CommonDataStoreException {
		LOGGER.logBuilderFiner("Searching phone number -  quick search reverse -  ",phoneNumber, " sources ",sources);
		LOGGER.logBuilderFinest("Reverse Query String ",phoneNumberCacheHandleIndexSelectRev);
		// Upper bound of the range so that every stored number starting with phoneNumber matches
		String phoneNumberUpperBound = phoneNumber+'\uffff';
		List<QuickSearchResult> quickSearchResults = new ArrayList<>();
		for (String source : sources) {
			quickSearchResults.addAll(formReturnList(executeBase(phoneNumberCacheHandleIndexSelectRev, source, phoneNumber, phoneNumberUpperBound, false).iterator()));			
		}	
		return quickSearchResults;	
	}

	@Override
	public List<QuickSearchResult> findPhoneNumberExactlyForURI(String phoneNumber, List<String> sources) throws CommonDataStoreException {
		List<QuickSearchResult> quickSearchResults = new ArrayList<>();
		LOGGER.logBuilderFiner("Searching URI -  quick search  -  ",phoneNumber, " sources ",sources);
		for (String source : sources) {
			
			quickSearchResults.addAll(formReturnList(executeBase(phoneNumberCacheHandleIndexSelect, source, phoneNumber, true).iterator()));
			
		}	
		return quickSearchResults;		
	}
	
	/**
	 * Turns each index row into a QuickSearchResult; string columns with no value come back null.
	 * Handle JSON is decoded by source_id: USER keeps the raw string, AURA becomes a list of
	 * SMGRHandleData, and any other source is read as LdapHandleDetails. A JSON failure in the
	 * phone numbers or the handles aborts the whole list with CommonDataStoreException.
	 */
	private List<QuickSearchResult> formReturnList(Iterator<Row> resultIterator) throws CommonDataStoreException {
		List<QuickSearchResult> list =  new ArrayList<>();
		while (resultIterator.hasNext()) {										
			Row result = resultIterator.next();
			LOGGER.logBuilderFiner("Setting the values on QuickSearchResult -  ");
			String sourceId = getStringColumnValue(result, PHONE_NUMBER_TABLE_SOURCE_ID, null);
			String firstName = getStringColumnValue(result, PHONE_NUMBER_TABLE_FIRST_NAME, null);
			String lastName = getStringColumnValue(result, PHONE_NUMBER_TABLE_LAST_NAME, null);
			String sourceKey = getStringColumnValue(result, PHONE_NUMBER_TABLE_SOURCE_KEY, null);
			String handles = getStringColumnValue(result, PHONE_NUMBER_INDEX_TABLE_HANDLES_AND_EMAILS, null);
			String phoneNumbers = getStringColumnValue(result, PHONE_NUMBER_TABLE_PHONE_NUMBERS, null);
			boolean isPhoto = getBooleanColumnValue(result, PHONE_NUMBER_INDEX_TABLE_IS_PHOTO_PRESENT);
			String asciiFirstName =  getStringColumnValue(result, ASCII_FIRST_NAME, null);
			String asciiLastName =  getStringColumnValue(result, ASCII_LAST_NAME, null);
			String displayName =  getStringColumnValue(result, DISPLAY_NAME, null);
			String alias =  getStringColumnValue(result, ALIAS, null);
			String dn =  getStringColumnValue(result, DN, null);
			
			
			QuickSearchResult quickSearchResult = new QuickSearchResult();
			quickSearchResult.setFirstName(firstName);
			quickSearchResult.setLastName(lastName);
			quickSearchResult.setDn(dn);
			try {
				// In index rows this column holds the JSON of the PhoneNumberType list written by
				// addPhoneNumbers.
				List<PhoneNumberType> phoneNumberList = PojoMapper.fromJson(phoneNumbers, new TypeReference<List<PhoneNumberType>>() {});
				quickSearchResult.setPhoneNumbers(phoneNumberList);
			} catch (IOException e1) {
				LOGGER.logException(e1, "IO Exception while converting json objects", e1);
				throw new CommonDataStoreException(e1);
			}
			quickSearchResult.setSourceId(sourceId);
			quickSearchResult.setSourceKey(sourceKey);
			quickSearchResult.setPhoto(isPhoto);
			quickSearchResult.setAsciiFirstName(asciiFirstName);
			quickSearchResult.setAsciiLastName(asciiLastName);
			quickSearchResult.setDisplayName(displayName);
			quickSearchResult.setAlias(alias);			
			
			// When handles is empty, all three handle fields of the result stay unset.
			if(!CommonUtils.isStringNullOrEmpty(handles)){
				if(sourceId.equals(USER)){
					quickSearchResult.setUserHandles(handles);
				}else if(sourceId.equals(AURA)){
					try {
						List<SMGRHandleData> listOfSMGRHandleData = PojoMapper.fromJson(handles, new TypeReference<List<SMGRHandleData>>(){});
						quickSearchResult.setSmgrHandleData(listOfSMGRHandleData);
					} catch (IOException e) {
						throw new CommonDataStoreException("Unable to convert to SMGR handle details", e);
					}

				}
				else{
					try {
						LdapHandleDetails ldapHandleDetails = PojoMapper.fromJson(handles, LdapHandleDetails.class);
						quickSearchResult.setLdapHandleDetails(ldapHandleDetails);
					} catch (IOException e) {
						throw new CommonDataStoreException("Unable to convert to ldap handle details", e);
					}
				}
			}else{
				LOGGER.logBuilderFinest("No handles present for the for the user having fistname ",firstName," from the source ",sourceKey);
			}
			list.add(quickSearchResult);
		}
		LOGGER.logBuilderFinest("The data found from cache table is  ",list);
		return list;
	}	
	
	
	
	/**
	 * Reads the directory's server_type from server_configuration and maps it through
	 * DIR_UNIQUE_ID_MAPPINGS. If several rows come back, the last one wins; a query failure is
	 * logged and leaves the type null. The result is null when the type is absent or unmapped:
	 * ActiveDirectory_2016 gives objectGUID, while any unlisted type gives null.
	 */
	public String getTypeUniqueIdForGivenDirectory(String dirID){
		String uniId = null;
		String typeOfDir = null;
		Select.Where stmt = QueryBuilder.select(SERVER_TYPE).from(KEY_SPACE,SERVER_CONFIGURATION).where(eq(SERVER_ID, dirID));
		try {
			Iterator<Row> resultIterator = executeBase(stmt).iterator();
			while (resultIterator.hasNext()) {
				Row result = resultIterator.next();
				typeOfDir = getStringColumnValue(result, SERVER_TYPE, null);
					
			}
		} catch (CommonDataStoreException e) {
			LOGGER.logException(e,"Did not get directory config on server_config in cassandra !!!");
		}
		LOGGER.logBuilderFinest("For dirid ",dirID, " type is ",uniId);
		uniId = DIR_UNIQUE_ID_MAPPINGS.get(typeOfDir);
		if(CommonUtils.isStringNullOrEmpty(uniId)){
			LOGGER.logBuilderInfo("Please add entry in map for ",typeOfDir," in ",DIR_UNIQUE_ID_MAPPINGS,
					" if it is not there !!! ");
		}
		return uniId;		
	}
	
	@Override
	public void deleteBySourceId(String dirId) throws CommonDataStoreException {
		if(!CommonUtils.isStringNullOrEmpty(dirId)){
			Iterator<Row> resultIterator = executeBase(this.phoneNumberCacheHandleIndexSelectSourceKeys, dirId).iterator();
			LOGGER.logBuilderFine("deleteBySourceId select query ",this.phoneNumberCacheHandleIndexSelectSourceKeys);
			Set<String> uniqUserIdsToDelete = new HashSet<>();
			while (resultIterator.hasNext()) {
				String dirKey = getStringColumnValue(resultIterator.next(), PHONE_NUMBER_INDEX_TABLE_SOURCE_KEY, null);
				if(uniqUserIdsToDelete.add(dirKey)){
					// deletePhoneNumbers reads only dirId and dirKey from this object, so the
					// remaining arguments are left null or false.
					deletePhoneNumbers(new UserPhoneNumberInfo(dirId, dirKey, null, null, null,null, null, false, null, null,null,null,null,null));					
				}
			}			
		}			
	}

	@Override
	public Set<PhoneNumberType> findAllPhoneNumbersForSourceKey(SourceDataKey sourceKey) throws CommonDataStoreException {
		Set<PhoneNumberType> returnedNumbers = new HashSet<PhoneNumberType>();
		try {
			Row row = executeBase(this.phoneNumberCacheHandleSelect, sourceKey.getDirId(), sourceKey.getKey()).one();
			if (row == null) {
				return returnedNumbers;
			}		
			Set<String> numberIndex = row.getSet(PHONE_NUMBER_TABLE_PHONE_NUMBERS, String.class);
			for (String number : numberIndex) {
				Row indexRow = executeBase(this.phoneNumberCacheHandleIndexSelectWithSourceKey, sourceKey.getDirId(), sourceKey.getKey(), number, true).one();
				if (indexRow != null) {
					List<PhoneNumberType> phoneNumberType = PojoMapper.fromJson(
							getStringColumnValue(indexRow, PHONE_NUMBER_TABLE_PHONE_NUMBERS), new TypeReference<List<PhoneNumberType>>() {});
					// Each index row written by addPhoneNumbers holds the full list. The HashSet
					// merges repeats only as far as PhoneNumberType's equals and hashCode allow.
					returnedNumbers.addAll(phoneNumberType);				
				}
			}
			
			return returnedNumbers;
		} catch (IOException e1) {
			// JSON parse failures are wrapped, so callers see only CommonDataStoreException.
			throw new CommonDataStoreException("IO Exception converting phone numbers from JSON.", e1);
		}
	}

}
