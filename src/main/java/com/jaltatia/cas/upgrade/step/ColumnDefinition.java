/*
 * An immutable pair of name and driver type that the upgrade steps turn into DDL. The name is used
 * exactly as given.
 */
package com.jaltatia.cas.upgrade.step;

import com.datastax.driver.core.DataType;

public class ColumnDefinition {
	private final String name;
	private final DataType type;

	public ColumnDefinition(String name, DataType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public DataType getType() {
		return type;
	}
}
