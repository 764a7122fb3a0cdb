/*
 * The base for classes that run CQL. Subclasses execute statements through executeBase, which
 * turns driver exceptions into CommonDataStoreException, and read rows through the column helpers.
 */
package com.jaltatia.cas.stores.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.DriverException;

/**
 * Runs statements on the session of a SessionFactory and reads row values by column name.
 */
public abstract class AbstractCassandraDataStoreBase {
	private final SessionFactory sessionFactory;

	protected AbstractCassandraDataStoreBase(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	protected ResultSet executeBase(Statement statement) throws CommonDataStoreException {
		try {
			// The session is fetched on every call, and the very first call opens it. A connection
			// or schema failure therefore also surfaces here, as the wrapped exception.
			return sessionFactory.getSession().execute(statement);
		} catch (DriverException e) {
			// The message carries the statement's text, so the failing CQL appears in the log
			// without extra logging.
			throw new CommonDataStoreException("Unable to execute " + statement, e);
		}
	}

	protected ResultSet executeBase(CassandraPreparedStatement statement, Object... values) throws CommonDataStoreException {
		// The statement is prepared on first use inside bind, so a prepare failure is thrown
		// before anything executes.
		return executeBase(statement.bind(values));
	}

	protected String getStringColumnValue(Row row, String column, String defaultValue) {
		String value = row.getString(column);
		// Only null is replaced by the default; an empty string is returned as it is.
		return value == null ? defaultValue : value;
	}

	protected String getStringColumnValue(Row row, String column) {
		return getStringColumnValue(row, column, null);
	}

	/**
	 * A null value reads false.
	 */
	protected boolean getBooleanColumnValue(Row row, String column) {
		return row.getBool(column);
	}
}
