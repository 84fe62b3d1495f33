package com.garvanix.common.ui;

/**
 * Texts from i18n and images from the class path. A missing text is the key (the namespace's last part for an empty
 * key); a missing image is null.
 */
public interface IUIResourceManager {
	public String i18n(String namespace, String key);

	public IUIImage i18nIUIImage(String namespace, String key);

	public String menuI18n(String key);

	public IUIImage menuI18nIUIImage(String key);
}
