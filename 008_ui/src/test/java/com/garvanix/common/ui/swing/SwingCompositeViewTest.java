/*
 * A group titled before it gets a row layout must keep its titled border after relayout and an
 * added child, rather than receive the row's margin border.
 */
package com.garvanix.common.ui.swing;

import static org.junit.Assert.assertEquals;

import com.garvanix.common.ui.IUIManager;
import com.garvanix.common.ui.view.IGroupView;

import javax.swing.border.TitledBorder;

import org.junit.Test;

public class SwingCompositeViewTest {

	@Test
	public void aTitledGroupInARowKeepsItsTitle() {
		IUIManager m = SwingUIManager.getDefault();
		IGroupView group = m.createGroupView(new SwingCompositeView(null), null);
		group.setText("title");
		group.setUILayout(m.createRowLayout());
		m.createLabelView(group, null);
		assertEquals("title", ((TitledBorder) ((SwingCompositeView) group).getComponent().getBorder()).getTitle());
	}
}
