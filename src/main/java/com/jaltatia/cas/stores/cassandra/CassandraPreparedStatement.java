/*
 * Pairs a query-builder statement with the SessionFactory that prepares it. bind is the only way
 * to get an executable statement, and the result goes on to executeBase.
 */
package com.jaltatia.cas.stores.cassandra;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.exceptions.DriverException;

/**
 * A statement that is prepared on its first use, since its table may not exist when it is built,
 * and then kept prepared.
 */
public class CassandraPreparedStatement {
	private final SessionFactory sessionFactory;
	private final RegularStatement statement;
	private PreparedStatement prepared;

	public CassandraPreparedStatement(SessionFactory sessionFactory, RegularStatement statement) {
		this.sessionFactory = sessionFactory;
		this.statement = statement;
	}

	/**
	 * Binds the values to the bind markers in the order given.
	 */
	public synchronized BoundStatement bind(Object... values) throws CommonDataStoreException {
		// bind is synchronized, so concurrent first calls prepare only once. A failed prepare
		// leaves prepared null, and the next call tries again.
		if (prepared == null) {
			try {
				prepared = sessionFactory.getSession().prepare(statement);
			} catch (DriverException e) {
				throw new CommonDataStoreException("Unable to prepare " + this, e);
			}
		}
		return prepared.bind(values);
	}

	@Override
	public String toString() {
		// Used in error messages. It gives the CQL text with its bind markers, without the bound
		// values.
		return statement.getQueryString();
	}
}
