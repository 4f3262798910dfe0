/*
 * Drives the Import tab end to end. It first checks the empty-location and too-long-prefix
 * messages. It then imports an archive folder into prefixed tables and checks that the DB Schema
 * plug-in shows them. type fills a text field one insert per character. The import runs on a
 * thread that the test joins by name before it reads the host's tables.
 */
package com.velvorix.RealTimeTraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.text.Document;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void type(JTextField field, String text) throws Exception {
		// Each character is inserted at the end as its own edit, the way typing feeds the field.
		field.setText("");
		Document doc = field.getDocument();
		for (char c : text.toCharArray()) {
			doc.insertString(doc.getLength(), String.valueOf(c), null);
		}
	}

	@Test
	public void importsTheChosenDaysFilesWithThePrefixAndShowsThemInDbSchema() throws Exception {
		File location = tmp.newFolder("archive");
		File flowFolder = new File(location, "flow");
		flowFolder.mkdir();
		Files.copy(Paths.get(TestHost.resource("flow.xml")), new File(flowFolder, "today.xml").toPath());
		File old = new File(flowFolder, "old.xml");
		Files.copy(Paths.get(TestHost.resource("flow.xml")), old.toPath());
		// The timestamp is set ten days back (10 × 86,400,000 ms), so this copy falls outside the
		// day being imported.
		old.setLastModified(System.currentTimeMillis() - 10 * 86400000L);

		TestHost t = new TestHost();
		// The import tab is the second tab of the tabbed pane that is the panel's first component.
		Container importTab = (Container) ((JTabbedPane) t.traffic.configPanel.getComponent(0)).getComponentAt(1);
		JTextField prefix = TestHost.find(importTab, JTextField.class, f -> !(f instanceof JFormattedTextField));

		// No location has been chosen yet, so IMPORT only logs that the location is empty.
		t.click("IMPORT");
		assertTrue(t.logged("Import Location is Empty"));

		TestHost.onDialog("Select Directory to import: ", d -> {
			JFileChooser chooser = TestHost.find(d, JFileChooser.class, c -> true);
			chooser.setSelectedFile(location);
			chooser.approveSelection();
		});
		// The browse button is the first button found with an icon; the chooser it opens gets the
		// handler registered above.
		TestHost.find(importTab, JButton.class, b -> b.getIcon() != null).doClick();

		type(prefix, "ABCD");
		t.click("IMPORT");
		assertTrue(t.logged("Prefix to long maximum 3 Characters"));
		// Joining the import thread lets any import finish before the check; with a four-character
		// prefix no table is created.
		TestHost.join("Import Real Time XML");
		assertTrue(t.host.map.tables.isEmpty());

		type(prefix, "TT");
		t.click("IMPORT");
		TestHost.join("Import Real Time XML");
		// Table names are the prefix, an underscore and the TML element name.
		assertEquals(2, t.host.map.tables.get("TT_ROADWAY_FLOW_ITEM").size());
		assertTrue(t.logged("SELECT * FROM TT_FLOW_ITEM"));
		assertTrue(t.logged("Finished XML import from " + location));
		JTabbedPane windows = t.host.getPluginWindows();
		// After the import, the plug-in windows switch to the DB Schema tab.
		assertEquals("DB Schema", windows.getTitleAt(windows.getSelectedIndex()));
		String schema = ((com.velvorix.database_schema_graph.Controller) t.host.getPluginByName("DB Schema")).getSchemaText();
		assertTrue(schema, schema.contains("TT_FLOW_ITEM\n    ID\n"));
	}
}
