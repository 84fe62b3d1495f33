package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.IUIImage;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.ImageIcon;

public class SwingImage implements IUIImage {
	protected ImageIcon icon;

	public SwingImage(ImageIcon icon) {
		this.icon = icon;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x, y);
	}

	public int getIconWidth() {
		return icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon.getIconHeight();
	}
}
