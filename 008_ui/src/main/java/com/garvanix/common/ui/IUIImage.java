package com.garvanix.common.ui;

import javax.swing.Icon;

/**
 * An image of the resource manager.
 */
public interface IUIImage extends Icon {
}
