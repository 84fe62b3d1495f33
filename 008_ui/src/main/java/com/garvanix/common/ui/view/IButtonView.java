package com.garvanix.common.ui.view;

import com.garvanix.common.binding.PropertyBindingException;

/**
 * A button showing and running a command.
 */
public interface IButtonView extends IControlView {
	public void setText(String text);

	/**
	 * @return the button's command (a new button has its own, without handler)
	 */
	public IUICommand getUICommand();

	public void setUICommand(IUICommand command) throws PropertyBindingException;
}
