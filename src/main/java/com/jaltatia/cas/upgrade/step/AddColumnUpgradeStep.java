/*
 * An upgrade step that adds one column to an existing table. The ALTER has no if-not-exists guard,
 * so running it twice fails on the existing column.
 */
package com.jaltatia.cas.upgrade.step;

import com.jaltatia.cas.stores.cassandra.SessionFactory;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.schemabuilder.SchemaBuilder;

public class AddColumnUpgradeStep extends UpgradeStep {
	private final ColumnDefinition column;

	public AddColumnUpgradeStep(SessionFactory sessionFactory, String startingVersion, String resultingVersion, String keyspace, String table,
			ColumnDefinition column) {
		super(sessionFactory, startingVersion, resultingVersion, keyspace, table);
		this.column = column;
	}

	@Override
	protected Statement buildStatement() {
		// Only the definition's name and driver type are used.
		return SchemaBuilder.alterTable(keyspace, table).addColumn(column.getName()).type(column.getType());
	}
}
