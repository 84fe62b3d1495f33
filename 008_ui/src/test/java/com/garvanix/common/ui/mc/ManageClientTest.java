/*
 * Reads console.properties from the test classpath into tree nodes keyed by number. The first node
 * is then added to a ManageClient built on Book's metadata and opened twice. The test checks the
 * node's text and that only one tab, titled with that text, appears.
 */
package com.garvanix.common.ui.mc;

import static org.junit.Assert.assertEquals;

import com.garvanix.common.ejb.lucene.ui.Book;
import com.garvanix.common.ui.IUIManager;
import com.garvanix.common.ui.plugin.AbstractUIPlugin;
import com.garvanix.common.ui.swing.SwingUIManager;
import com.garvanix.common.ui.swing.SwingTabFolderView;

import java.util.Map;
import java.util.Properties;

import javax.swing.JTabbedPane;

import org.junit.Test;

public class ManageClientTest {

	@Test
	public void settingsGiveTheNodesAndANodeOpensItsTabOnce() throws Exception {
		Properties settings = new Properties();
		settings.load(getClass().getResourceAsStream("/console.properties"));
		Map<Integer, Map<String, Object>> nodes = ManageClient.readNodes(settings);
		assertEquals("[1, 2]", nodes.keySet().toString());
		// Numeric settings come back as Integer, so the test compares with 5, not "5".
		assertEquals(5, nodes.get(1).get("plugin_numPerPage"));
		assertEquals("books", nodes.get(1).get("taskName"));

		IUIManager m = SwingUIManager.getDefault();
		ManageClient mc = new ManageClient("127.0.0.1", 9, AbstractUIPlugin.createEntityInfoPool(m, Book.class), m);
		Map<String, Object> search = nodes.get(1);
		// view is taken out of the map so that only the node's own properties are handed to the
		// new view.
		SimpleManageClientView v = mc.addView((String) search.remove("view"), search);
		// the node's text is the entity's i18n item (EntityUI.i18ns), merged by the entity metadata pool
		assertEquals(m.getResourceManager().i18n(Book.class.getName(), "luceneQueryView"), v.treeNodeCommand.toString());
		assertEquals(false, "luceneQueryView".equals(v.treeNodeCommand.toString()));
		mc.openView(v);
		// Opening a view that is already open must not add a second tab.
		mc.openView(v);
		JTabbedPane tabs = ((SwingTabFolderView) mc.getRightTabFolder()).getTabbedPane();
		assertEquals(1, tabs.getTabCount());
		assertEquals(v.treeNodeCommand.toString(), tabs.getTitleAt(0));
	}
}
