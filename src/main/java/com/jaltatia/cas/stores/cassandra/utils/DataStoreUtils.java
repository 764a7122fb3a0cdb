/*
 * Empties a table for callers that reset data. It first tries TRUNCATE. If Cassandra refuses with
 * a query execution error, it falls back to reading every distinct partition key and deleting each
 * partition with one prepared statement.
 */
package com.jaltatia.cas.stores.cassandra.utils;

import static com.datastax.driver.core.querybuilder.QueryBuilder.bindMarker;
import static com.datastax.driver.core.querybuilder.QueryBuilder.eq;

import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;
import com.jaltatia.cas.stores.cassandra.SessionFactory;
import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.DriverException;
import com.datastax.driver.core.exceptions.QueryExecutionException;
import com.datastax.driver.core.querybuilder.Delete;
import com.datastax.driver.core.querybuilder.QueryBuilder;

import java.util.List;

public final class DataStoreUtils {
	private static final Logger LOGGER = LoggerManager.getLogger(DataStoreUtils.class.getName());

	private DataStoreUtils() {
	}

	/**
	 * Truncates the table. Where Cassandra refuses the truncate, every partition is deleted instead.
	 */
	public static void truncateOrDeleteAllRowsInTable(String keyspace, String table, SessionFactory sessionFactory) throws CommonDataStoreException {
		// Fetching the session can itself throw CommonDataStoreException, which passes straight
		// through because it is not a DriverException.
		Session session = sessionFactory.getSession();
		try {
			try {
				session.execute(QueryBuilder.truncate(keyspace, table));
			} catch (QueryExecutionException e) {
				LOGGER.logBuilderWarn("Truncate of ", keyspace, ".", table, " refused, deleting its rows: ", e.getMessage());
				// The partition key comes from cluster metadata, so this works for any table
				// shape. For a table keyed by source_id alone it gives one column.
				List<ColumnMetadata> partitionKey = session.getCluster().getMetadata().getKeyspace(keyspace).getTable(table).getPartitionKey();
				Delete.Where delete = QueryBuilder.delete().from(keyspace, table).where();
				String[] keyColumns = new String[partitionKey.size()];
				for (int i = 0; i < keyColumns.length; i++) {
					keyColumns[i] = partitionKey.get(i).getName();
					// Adds one equality per key column, each with a bind marker, in key order. A
					// two-column key a, b gives WHERE a=? AND b=?.
					delete.and(eq(keyColumns[i], bindMarker()));
				}
				// Prepared once and reused for every partition, so each delete sends only the
				// bound values.
				PreparedStatement deletePartition = session.prepare(delete);
				// SELECT DISTINCT is allowed on exactly the partition key columns and returns one
				// row per partition. It lists the columns in the same order as the markers.
				for (Row row : session.execute(QueryBuilder.select(keyColumns).distinct().from(keyspace, table))) {
					Object[] values = new Object[keyColumns.length];
					for (int i = 0; i < values.length; i++) {
						// Values are read by position. The select lists the key columns in marker
						// order, so each value lines up with its marker in the delete.
						values[i] = row.getObject(i);
					}
					// Deletes one partition per round trip. A failure midway leaves the remaining
					// partitions in place and is rethrown, wrapped.
					session.execute(deletePartition.bind(values));
				}
			}
		} catch (DriverException e) {
			throw new CommonDataStoreException("Unable to empty " + keyspace + "." + table, e);
		}
	}
}
