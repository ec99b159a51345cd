package com.tormerix.database;

import java.util.LinkedHashMap;
import java.util.Map;

/** The tables of database.xml: each table's name and its column definitions, in file order. */
public class DataBaseParams {
	private final Map<String, String> tables = new LinkedHashMap<>();

	public void addTable(String name, String columns) {
		tables.put(name, columns);
	}

	public Map<String, String> getTables() {
		return tables;
	}
}
