/*
 * Stand-in for the viewer's "DB Schema" plug-in: a panel named "DB Schema" listing the map's
 * tables that start with the filter, with their columns when attributes are shown.
 */
package com.velvorix.database_schema_graph;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;

import java.awt.BorderLayout;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Element;

public class Controller implements Plugin {
	private RDFViewerComponent mainComponent;
	private final JTextArea schema = new JTextArea(20, 40);
	private String tableFilter = "";
	private boolean showAttributes;

	@Override
	public void init1(String name, Element config, Properties userSessionState) {
	}

	@Override
	public void init2(RDFViewerComponent mainComponent) {
		this.mainComponent = mainComponent;
		JPanel panel = new JPanel(new BorderLayout());
		panel.setName("DB Schema");
		schema.setEditable(false);
		panel.add(new JScrollPane(schema));
		mainComponent.pluginWindowRegister(panel, "Database");
		showSchema();
	}

	@Override
	public void shutdown() {
	}

	public void setTableFilter(String filter) {
		tableFilter = filter;
		showSchema();
	}

	public void setShowAttributes(boolean show) {
		showAttributes = show;
		showSchema();
	}

	public String getSchemaText() {
		return schema.getText();
	}

	private void showSchema() {
		StringBuilder text = new StringBuilder();
		for (String table : mainComponent.map.tableNames) {
			if (!table.startsWith(tableFilter)) {
				continue;
			}
			text.append(table).append('\n');
			if (showAttributes) {
				Set<String> columns = new LinkedHashSet<String>();
				for (java.util.Map<String, String> row : mainComponent.map.tables.get(table)) {
					columns.addAll(row.keySet());
				}
				for (String column : columns) {
					text.append("    ").append(column).append('\n');
				}
			}
		}
		schema.setText(text.toString());
	}
}
