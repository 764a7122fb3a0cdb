/*
 * A test helper that boots Cassandra in-process once per JVM. It returns a SessionFactory whose
 * schema the store's upgrade steps have brought from version 1 to 7.
 */
package com.jaltatia.cas.phonenumber;

import com.jaltatia.cas.phonenumber.dao.impl.PhoneNumberStoreImpl;
import com.jaltatia.cas.stores.cassandra.SessionFactory;
import com.jaltatia.cas.upgrade.step.UpgradeStep;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cassandra.service.EmbeddedCassandraService;

/**
 * Starts one Cassandra inside the JVM, on an empty temporary storage folder, and runs the store's
 * schema upgrade chain on it, in the order a new install runs it.
 */
public final class EmbeddedCassandra {
	/**
	 * The keyspace the tests read metadata and insert rows under.
	 */
	public static final String KEY_SPACE = "cas_common_data";
	private static SessionFactory sessionFactory;

	private EmbeddedCassandra() {
	}

	/**
	 * The synchronized null check means repeated calls, including from several test classes, reuse
	 * one server and one factory.
	 */
	public static synchronized SessionFactory start() throws Exception {
		if (sessionFactory == null) {
			// Both properties are set before the service starts, because Cassandra reads its
			// configuration and storage location at startup.
			System.setProperty("cassandra.config", EmbeddedCassandra.class.getResource("/cassandra.yaml").toString());
			// A fresh temporary folder means every JVM starts from an empty database, so the chain
			// always runs as it would on a new install.
			System.setProperty("cassandra.storagedir", Files.createTempDirectory("cassandra").toString());
			new EmbeddedCassandraService().start();
			SessionFactory factory = new SessionFactory(KEY_SPACE);
			List<UpgradeStep> steps = new ArrayList<>();
			// Each call's resulting version is the next call's starting version, from 1 through 7.
			// The order matters because later steps alter tables that earlier ones create.
			steps.addAll(PhoneNumberStoreImpl.createInitialUpgradeSteps(factory, "1", "2"));
			steps.addAll(PhoneNumberStoreImpl.alterPhoneNumberIndexTableUpgradeSteps(factory, "2", "3"));
			steps.addAll(PhoneNumberStoreImpl.updateTableColumn(factory, "3", "4"));
			steps.addAll(PhoneNumberStoreImpl.addPhotoRelatedColumnInPhoneNumber(factory, "4", "5"));
			steps.addAll(PhoneNumberStoreImpl.addColumnsPhoneNumberIndexTableUpgradeSteps(factory, "5", "6"));
			steps.addAll(PhoneNumberStoreImpl.addDnColumnInPhoneNumber(factory, "6", "7"));
			for (UpgradeStep step : steps) {
				step.execute();
			}
			// Assigned only after every step has succeeded.
			sessionFactory = factory;
		}
		return sessionFactory;
	}
}
