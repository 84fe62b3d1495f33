// Stand-in for WindowBuilder/SWT-Designer's generated SwingResourceManager (no Maven artifact): only getIcon is used.
package com.garvanix.swtdesigner;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons from class-path resources next to a class and caches them.
 */
public class SwingResourceManager {
	private static final Map<String, Icon> icons = new HashMap<String, Icon>();

	/**
	 * @return the icon of the resource path relative to the class, or null when there is no such resource
	 */
	public static synchronized Icon getIcon(Class<?> clazz, String path) {
		String key = clazz.getName() + "|" + path;
		if (icons.containsKey(key)) {
			return icons.get(key);
		}
		URL url = clazz.getResource(path);
		Icon icon = url == null ? null : new ImageIcon(url);
		icons.put(key, icon);
		return icon;
	}
}
