/*
 * Wraps a JButton that shows and runs one UICommand: the constructor binds a fresh command with no
 * handler, and each click passes this view to that command's execute.
 */
package com.garvanix.common.ui.swing;

import com.garvanix.common.binding.PropertyBindingException;
import com.garvanix.common.ui.IUIModel;
import com.garvanix.common.ui.view.IButtonView;
import com.garvanix.common.ui.view.IUICommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A button showing its command's text, image and tool tip; a click runs the command. Not being editable does not
 * disable it.
 */
public class SwingButtonView extends SwingControlView implements IButtonView {
	protected UICommand command;
	/**
	 * The listener returned by show, kept so the button can be detached from this command.
	 */
	protected UICommand.Listener binding;

	public SwingButtonView(IUIModel model) {
		super(new JButton(), model);
		((JButton) component).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				command.execute(SwingButtonView.this);
			}
		});
		bind(new UICommand());
	}

	public void setText(String text) {
		command.setText(text);
	}

	public IUICommand getUICommand() {
		return command;
	}

	public void setUICommand(IUICommand command) throws PropertyBindingException {
		if (!(command instanceof UICommand)) {
			throw new PropertyBindingException("a button needs a command of this toolkit, not " + command);
		}
		// Without this removal the old command would keep changing the button whenever its text,
		// tool tip or image changes.
		this.command.removeListener(binding);
		bind((UICommand) command);
	}

	protected void bind(UICommand c) {
		command = c;
		// show paints the button at once and always puts the text beside any image.
		binding = c.show((JButton) component, true);
	}
}
