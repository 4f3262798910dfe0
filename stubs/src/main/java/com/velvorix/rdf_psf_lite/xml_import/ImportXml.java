/*
 * Stand-in for the map library's XML import into the viewer's database: each element name that
 * has child elements becomes an in-memory table <prefix>_<name> of the Map, a row per occurrence,
 * its columns the element's attributes and the texts of its leaf children.
 */
package com.velvorix.rdf_psf_lite.xml_import;

import com.velvorix.rdf_psf_lite.Map;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ImportXml {
	private final Map map;
	private final String tablePrefix;
	private final List<String> queries = new ArrayList<String>();

	/** Files whose names end in ".gz" are decompressed; the fourth argument is taken and not used. */
	public ImportXml(Map map, String[] files, Logger log, String[] unused, String tablePrefix) throws Exception {
		this.map = map;
		this.tablePrefix = tablePrefix;
		for (String file : files) {
			log.info("Importing " + file);
			try (InputStream in = new FileInputStream(file);
					InputStream in2 = file.toLowerCase().endsWith(".gz") ? new java.util.zip.GZIPInputStream(in) : in) {
				importElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in2).getDocumentElement());
			}
		}
	}

	private void importElement(Element element) {
		java.util.Map<String, String> row = new LinkedHashMap<String, String>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			row.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		boolean hasChildElements = false;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				hasChildElements = true;
				Element child = (Element) n;
				if (child.getElementsByTagName("*").getLength() == 0) {
					row.put(child.getTagName(), child.getTextContent().trim());
				} else {
					importElement(child);
				}
			}
		}
		if (hasChildElements) {
			String table = tablePrefix + "_" + element.getTagName();
			if (!map.tables.containsKey(table)) {
				map.tables.put(table, new ArrayList<java.util.Map<String, String>>());
				queries.add("SELECT * FROM " + table);
			}
			map.tables.get(table).add(row);
		}
	}

	public String[] getQueriesToSelectAllContent() {
		return queries.toArray(new String[queries.size()]);
	}
}
