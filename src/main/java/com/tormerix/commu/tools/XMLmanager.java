package com.tormerix.commu.tools;

import android.content.Context;

import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/** Reads Commu's settings from an XML file in the app's assets. */
public class XMLmanager {
	/** Commu's type names; the index is the type number. */
	private static final String[] TYPES = {"socket", "http"};

	/** The text of the first element named node, trimmed; null when there is none. */
	public String getNodeString(Context context, String file, String node) throws Exception {
		InputStream in = context.getAssets().open(file);
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName(node);
			return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
		} finally {
			in.close();
		}
	}

	public int getNodeInt(Context context, String file, String node) throws Exception {
		return Integer.parseInt(getNodeString(context, file, node));
	}

	/** 0 for "socket", 1 for "http", 999 (unsupported) for anything else. */
	public int getCommuType(String name) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return 999;
	}
}
