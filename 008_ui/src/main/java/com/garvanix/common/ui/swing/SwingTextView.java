package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.IUIGridData;
import com.garvanix.common.ui.IUIModel;
import com.garvanix.common.ui.UIConsts;
import com.garvanix.common.ui.view.ITextView;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A text field, or a wrapping text area in a scroll pane for style MULTI; READ_ONLY makes it not editable.
 */
public class SwingTextView extends SwingControlView implements ITextView {
	protected JTextComponent text;

	public SwingTextView(int style, IUIModel model) {
		super(null, model);
		if ((style & UIConsts.MULTI) != 0) {
			JTextArea area = new JTextArea(2, 30);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			text = area;
			component = new JScrollPane(area);
		} else {
			text = new JTextField(12);
			component = text;
		}
		setEditable((style & UIConsts.READ_ONLY) == 0);
	}

	public JTextComponent getTextComponent() {
		return text;
	}

	public JComponent getEventComponent() {
		return text;
	}

	public void setUILayoutData(IUIGridData layoutData) {
		if (text instanceof JTextField) {
			// a text field with columns ignores the preferred width
			((JTextField) text).setColumns(0);
		}
		super.setUILayoutData(layoutData);
	}

	public void setEditable(boolean editable) {
		super.setEditable(editable);
		text.setEditable(editable);
	}

	public void setText(String s) {
		text.setText(s);
		text.setCaretPosition(0);
	}

	public String getText() {
		return text.getText();
	}
}
