/*
 * An ImageIcon loaded from a URL, passed around by the toolkit as its image type.
 */
package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.IUIImage;

import java.net.URL;

import javax.swing.ImageIcon;

public class SwingImage extends ImageIcon implements IUIImage {
	private static final long serialVersionUID = 1L;

	public SwingImage(URL url) {
		super(url);
	}
}
