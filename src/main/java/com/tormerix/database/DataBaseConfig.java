/*
 * Parses database.xml from the assets once, in the constructor, and keeps its root element; the
 * getters read attributes from it on each call. DataBaseHelper takes the name and version to open
 * the database. readDatabaseTable turns the table elements into the name-to-columns map that the
 * tables are created from.
 */
package com.tormerix.database;

import android.content.Context;

import com.tormerix.database.exception.BwDatabaseException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The database settings in the assets' database.xml: the root element's name (the database file)
 * and version, and one table element per table holding its column definitions.
 */
public class DataBaseConfig {
	private static final String FILE = "database.xml";
	private final Element root;

	public DataBaseConfig(Context context) throws BwDatabaseException {
		try {
			InputStream in = context.getAssets().open(FILE);
			try {
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Wraps both a missing asset and a parse error, so an instance always holds a parsed
			// root.
			throw new BwDatabaseException(FILE + ": " + e, e);
		}
	}

	public String getName() {
		// A missing attribute gives an empty string, not null.
		return root.getAttribute("name");
	}

	public int getVersion() throws BwDatabaseException {
		try {
			// A missing version attribute is an empty string, so parseInt throws and the failure
			// becomes a BwDatabaseException.
			return Integer.parseInt(root.getAttribute("version"));
		} catch (NumberFormatException e) {
			throw new BwDatabaseException(FILE + ": version " + e.getMessage(), e);
		}
	}

	public DataBaseParams readDatabaseTable() {
		DataBaseParams params = new DataBaseParams();
		// getElementsByTagName searches all descendants in document order. A repeated table name
		// keeps its first position with the later columns.
		NodeList tables = root.getElementsByTagName("table");
		for (int i = 0; i < tables.getLength(); i++) {
			Element table = (Element) tables.item(i);
			params.addTable(table.getAttribute("name"), table.getTextContent().trim());
		}
		return params;
	}
}
