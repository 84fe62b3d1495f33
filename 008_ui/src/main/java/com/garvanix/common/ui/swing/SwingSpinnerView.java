/*
 * A spinner over whole numbers from 1 up to Integer.MAX_VALUE in steps of 1, starting at 1, with a
 * four-column text field.
 */
package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.IUIModel;
import com.garvanix.common.ui.view.ISpinnerView;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class SwingSpinnerView extends SwingControlView implements ISpinnerView {

	public SwingSpinnerView(IUIModel model) {
		super(new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1)), model);
		((JSpinner.DefaultEditor) ((JSpinner) component).getEditor()).getTextField().setColumns(4);
	}

	public int getSelection() {
		return ((Number) ((JSpinner) component).getValue()).intValue();
	}

	public void setSelection(int value) {
		((JSpinner) component).setValue(Integer.valueOf(value));
	}

	public void setEditable(boolean editable) {
		super.setEditable(editable);
		// Disabling the component blocks both typing and the arrows, while the base view only
		// records the flag.
		component.setEnabled(editable);
	}
}
