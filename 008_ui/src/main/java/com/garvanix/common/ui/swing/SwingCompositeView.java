/*
 * Lays out a panel's child views with Swing layout managers, following an SWT-style layout spec.
 * Children are kept in a list in the order they were added, and every addChild or setUILayout
 * rebuilds the panel from scratch through relayout, so those calls can come in any order. A
 * RowLayoutSpec gives a left-aligned FlowLayout. Any other layout, or none, gives a GridBagLayout
 * filled row by row, where each cell takes its fill and weight from the style bits of the child's
 * GridDataSpec.
 */
package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.IUILayout;
import com.garvanix.common.ui.IUIModel;
import com.garvanix.common.ui.UIConsts;
import com.garvanix.common.ui.view.IGroupView;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel placing its children by its layout: a grid (GridBagLayout, row by row; the default is one column) or a row
 * (FlowLayout). With a text it is a group: a titled frame.
 */
public class SwingCompositeView extends SwingControlView implements IGroupView {
	/**
	 * The order of this list is the order of the cells: left to right, then top to bottom.
	 */
	protected List<SwingControlView> children = new ArrayList<SwingControlView>();
	protected IUILayout layout;

	public SwingCompositeView(IUIModel model) {
		this(new JPanel() {
			private static final long serialVersionUID = 1L;

			// a row (in a tool bar) is as large as its children
			public Dimension getMaximumSize() {
				return getLayout() instanceof FlowLayout ? getPreferredSize() : super.getMaximumSize();
			}
		}, model);
	}

	protected SwingCompositeView(JComponent component, IUIModel model) {
		super(component, model);
	}

	public void setUILayout(IUILayout layout) {
		this.layout = layout;
		relayout();
	}

	public void setText(String text) {
		// A titled border marks the view as a group, and relayout of a row keeps it instead of
		// replacing it with the row's margin border.
		component.setBorder(BorderFactory.createTitledBorder(text));
	}

	public void addChild(SwingControlView child) {
		child.parent = this;
		children.add(child);
		relayout();
	}

	public void relayout() {
		// Clearing first lets relayout run any number of times without adding a child twice.
		component.removeAll();
		if (layout instanceof RowLayoutSpec) {
			RowLayoutSpec rl = (RowLayoutSpec) layout;
			component.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
			if (!(component.getBorder() instanceof TitledBorder)) {
				component.setBorder(BorderFactory.createEmptyBorder(rl.marginTop, 0, rl.marginBottom, 0));
			}
			for (SwingControlView c : children) {
				component.add(c.getComponent());
			}
		} else {
			int cols = layout instanceof GridLayoutSpec ? ((GridLayoutSpec) layout).numColumns : 1;
			boolean equal = layout instanceof GridLayoutSpec && ((GridLayoutSpec) layout).makeColumnsEqualWidth;
			component.setLayout(new GridBagLayout());
			boolean grabX = false, grabY = false;
			for (int i = 0; i < children.size(); i++) {
				SwingControlView c = children.get(i);
				GridDataSpec d = c.getLayoutData();
				int style = d == null ? 0 : d.style;
				GridBagConstraints gc = new GridBagConstraints();
				// With 3 columns, the child at index 4 lands at column 1, row 1. Without a
				// GridLayoutSpec, cols is 1, so the children stack in one column.
				gc.gridx = i % cols;
				gc.gridy = i / cols;
				gc.anchor = GridBagConstraints.LINE_START;
				gc.insets = new Insets(2, 2, 2, 2);
				boolean fillX = (style & UIConsts.FILL_HORIZONTAL_ALIGN) != 0;
				boolean fillY = (style & UIConsts.FILL_VERTICAL_ALIGN) != 0;
				gc.fill = fillX && fillY ? GridBagConstraints.BOTH : fillX ? GridBagConstraints.HORIZONTAL
						: fillY ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE;
				// With makeColumnsEqualWidth, every cell gets an x weight of 1, so spare width is
				// shared by all columns instead of going only to the cells that grab.
				gc.weightx = equal || (style & UIConsts.GRAB_HORIZONTAL) != 0 ? 1 : 0;
				gc.weighty = (style & UIConsts.GRAB_VERTICAL) != 0 ? 1 : 0;
				grabX |= gc.weightx > 0;
				grabY |= gc.weighty > 0;
				component.add(c.getComponent(), gc);
			}
			// like SWT, a grid that grabs no space stays in the top left corner
			GridBagConstraints filler = new GridBagConstraints();
			// The filler row is the row count rounded up: 5 children in 2 columns give 3 rows, so
			// the filler sits at (2, 3), just outside the grid. It takes weight only in a
			// direction no child grabs, which pushes the grid to the top left.
			filler.gridx = cols;
			filler.gridy = (children.size() + cols - 1) / cols;
			filler.weightx = grabX ? 0 : 1;
			filler.weighty = grabY ? 0 : 1;
			component.add(Box.createRigidArea(new Dimension(0, 0)), filler);
		}
		// The components were swapped on a panel that may already be showing, so layout and
		// painting must be redone.
		component.revalidate();
		component.repaint();
	}
}
