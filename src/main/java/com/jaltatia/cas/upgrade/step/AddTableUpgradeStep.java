/*
 * An upgrade step that turns a column list and a primary key list into CREATE TABLE IF NOT EXISTS.
 * Each key column is removed from the type map so it is added only once, and the columns left over
 * follow as regular columns.
 */
package com.jaltatia.cas.upgrade.step;

import com.jaltatia.cas.stores.cassandra.SessionFactory;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.schemabuilder.Create;
import com.datastax.driver.core.schemabuilder.SchemaBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the table if it does not exist. The first primary key column is the partition key, the
 * others are clustering columns in the order given.
 */
public class AddTableUpgradeStep extends UpgradeStep {
	private final List<ColumnDefinition> columns;
	private final List<String> primaryKey;

	public AddTableUpgradeStep(SessionFactory sessionFactory, String startingVersion, String resultingVersion, String keyspace, String table,
			List<ColumnDefinition> columns, List<String> primaryKey) {
		super(sessionFactory, startingVersion, resultingVersion, keyspace, table);
		this.columns = columns;
		this.primaryKey = primaryKey;
	}

	@Override
	protected Statement buildStatement() {
		// The LinkedHashMap keeps the given column order for the regular columns. A repeated name
		// keeps its first position and takes the last type given.
		Map<String, DataType> types = new LinkedHashMap<>();
		for (ColumnDefinition column : columns) {
			types.put(column.getName(), column.getType());
		}
		// primaryKey must be non-empty, and each key name must appear in columns so that remove
		// yields its type. For example, columns a, b, c with key [a, b] give partition key a,
		// clustering column b and regular column c.
		Create create = SchemaBuilder.createTable(keyspace, table).ifNotExists().addPartitionKey(primaryKey.get(0), types.remove(primaryKey.get(0)));
		// For a one-column key, subList(1, 1) is empty, and the table gets no clustering columns.
		for (String keyColumn : primaryKey.subList(1, primaryKey.size())) {
			create.addClusteringColumn(keyColumn, types.remove(keyColumn));
		}
		// Whatever is left after the key removals is added as regular columns, in the order they
		// were given.
		types.forEach(create::addColumn);
		return create;
	}
}
