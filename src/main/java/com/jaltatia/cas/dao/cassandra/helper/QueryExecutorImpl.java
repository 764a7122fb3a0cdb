package com.jaltatia.cas.dao.cassandra.helper;

import com.jaltatia.cas.stores.cassandra.SessionFactory;

/**
 * Query executor over a session factory; the store only creates it.
 */
public class QueryExecutorImpl {
	private final SessionFactory sessionFactory;

	public QueryExecutorImpl(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
}
