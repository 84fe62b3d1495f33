package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.IUIModel;
import com.garvanix.common.ui.view.IControlView;

import javax.swing.JTabbedPane;

/**
 * A tab folder: each child is a tab.
 */
public class SwingTabFolderView extends SwingCompositeView {

	public SwingTabFolderView(IUIModel model) {
		super(new JTabbedPane(), model);
	}

	public JTabbedPane getTabbedPane() {
		return (JTabbedPane) component;
	}

	public void addChild(SwingControlView child) {
		child.parent = this;
		children.add(child);
		getTabbedPane().addTab("", child.getComponent());
	}

	public void relayout() {
		component.revalidate();
	}

	/**
	 * Names the tab of a child and shows it.
	 */
	public void showTab(IControlView child, String title) {
		int i = getTabbedPane().indexOfComponent(((SwingControlView) child).getComponent());
		if (i >= 0) {
			getTabbedPane().setTitleAt(i, title);
			getTabbedPane().setSelectedIndex(i);
		}
	}
}
