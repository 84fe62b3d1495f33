package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.EventHandler;
import com.garvanix.common.ui.IUIImage;
import com.garvanix.common.ui.event.UIViewActionEvent;
import com.garvanix.common.ui.view.ITreeCommand;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

/**
 * A command: what shows it (buttons, menu items, table headers, tree nodes) follows its text, tool tip and image.
 */
public class UICommand implements ITreeCommand {
	public interface Listener {
		void commandChanged(UICommand command);
	}

	protected String text;
	protected String toolTipText;
	protected IUIImage image;
	protected EventHandler handler;
	protected List<Listener> listeners = new ArrayList<Listener>();

	public UICommand() {
	}

	public UICommand(String text, IUIImage image, EventHandler handler) {
		this.text = text;
		this.toolTipText = text;
		this.image = image;
		this.handler = handler;
	}

	public void setText(String text) {
		this.text = text;
		fire();
	}

	public String getToolTipText() {
		return toolTipText;
	}

	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
		fire();
	}

	public IUIImage getImage() {
		return image;
	}

	public void setImage(IUIImage image) {
		this.image = image;
		fire();
	}

	public void setActionHandler(EventHandler handler) {
		this.handler = handler;
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	protected void fire() {
		for (Listener l : new ArrayList<Listener>(listeners)) {
			l.commandChanged(this);
		}
	}

	/**
	 * Runs the handler; what it throws is shown as an error.
	 */
	public void execute(Object source) {
		if (handler == null) {
			return;
		}
		try {
			handler.handleEvent(new UIViewActionEvent(source));
		} catch (Throwable e) {
			SwingUIManager.showError(e);
		}
	}

	/**
	 * Shows the command on a button or menu item, now and when it changes.
	 * @param withText the text besides the image (the text alone when there is no image)
	 */
	public Listener show(final AbstractButton b, final boolean withText) {
		Listener l = new Listener() {
			public void commandChanged(UICommand c) {
				b.setIcon(c.image);
				b.setText(withText || c.image == null ? c.text : null);
				b.setToolTipText(c.toolTipText);
			}
		};
		l.commandChanged(this);
		addListener(l);
		return l;
	}

	public String toString() {
		return text == null ? "" : text;
	}
}
