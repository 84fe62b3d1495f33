/*
 * Base view around one Swing component: it keeps the component, its model and the composite parent
 * that lays it out, and turns grid size hints into fixed preferred and minimum sizes. Subclasses
 * swap the component or the event component, and override setText, which throws here.
 */
package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.IUIGridData;
import com.garvanix.common.ui.IUIModel;
import com.garvanix.common.ui.view.IControlView;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * A view on one Swing component (as such: the result table).
 */
public class SwingControlView implements IControlView {
	protected JComponent component;
	protected IUIModel model;
	protected SwingCompositeView parent;
	protected GridDataSpec layoutData;
	protected boolean editable = true;

	public SwingControlView(JComponent component, IUIModel model) {
		this.component = component;
		this.model = model;
	}

	public JComponent getComponent() {
		return component;
	}

	/**
	 * @return the component that gets the key events
	 */
	public JComponent getEventComponent() {
		return component;
	}

	public IUIModel getModel() {
		return model;
	}

	public GridDataSpec getLayoutData() {
		return layoutData;
	}

	public void setUILayoutData(IUIGridData layoutData) {
		this.layoutData = (GridDataSpec) layoutData;
		// Clearing both first makes getPreferredSize report the component's own size again, not an
		// earlier hint.
		component.setPreferredSize(null);
		component.setMinimumSize(null);
		if (this.layoutData.widthHint > 0 || this.layoutData.heightHint > 0) {
			Dimension d = component.getPreferredSize();
			// A hint of 0 or below keeps the natural size on that axis: widthHint 200 with
			// heightHint -1 on a 20-pixel-high field gives 200x20.
			Dimension hinted = new Dimension(this.layoutData.widthHint > 0 ? this.layoutData.widthHint : d.width,
					this.layoutData.heightHint > 0 ? this.layoutData.heightHint : d.height);
			component.setPreferredSize(hinted);
			component.setMinimumSize(hinted);
		}
		if (parent != null) {
			// The parent must lay out again for the new size to show.
			parent.relayout();
		}
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * The bound "text" property.
	 */
	public void setText(String text) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " has no text");
	}
}
