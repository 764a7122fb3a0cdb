/*
 * The base of the upgrade steps. A subclass supplies buildStatement, and execute runs it through
 * executeBase, so every driver error arrives as CommonDataStoreException.
 */
package com.jaltatia.cas.upgrade.step;

import com.jaltatia.cas.stores.cassandra.AbstractCassandraDataStoreBase;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;
import com.jaltatia.cas.stores.cassandra.SessionFactory;
import com.datastax.driver.core.Statement;

/**
 * One schema change on one table, taking the schema from startingVersion to resultingVersion.
 * The caller runs the steps in order; the versions are the caller's to chain.
 */
public abstract class UpgradeStep extends AbstractCassandraDataStoreBase {
	/**
	 * Nothing in this class reads the two version fields. They are there for the caller that
	 * chains the steps.
	 */
	protected final String startingVersion;
	protected final String resultingVersion;
	protected final String keyspace;
	protected final String table;

	protected UpgradeStep(SessionFactory sessionFactory, String startingVersion, String resultingVersion, String keyspace, String table) {
		super(sessionFactory);
		this.startingVersion = startingVersion;
		this.resultingVersion = resultingVersion;
		this.keyspace = keyspace;
		this.table = table;
	}

	public void execute() throws CommonDataStoreException {
		// The statement is built anew on every call and run once. Running a step twice is harmless
		// only if its DDL is guarded, as the table step's IF NOT EXISTS is.
		executeBase(buildStatement());
	}

	/**
	 * The DDL statement of this step.
	 */
	protected abstract Statement buildStatement();
}
