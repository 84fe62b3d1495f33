package com.garvanix.common.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Looks up texts by key within one namespace. The Global variants reach another namespace by name.
 */
public interface I18nService{
	public static String NAMESPACE="namespace";
	public static String REGISTERBNULDE="register-bundle";
	public static String I18N_GENERAL_NAMESPACE="com.garvanix.common.i18n.general";
	public static String I18N_WORD_SPACE="$$word-space";
	/**
	 * Returns the service registered for the given namespace.
	 */
	public I18nService getI18nService(String namespace);
	public Map<String,I18nService> getGlobalI18nService();
	/**
	 * Set up global I18n,first parameter is namespace,second is I18n service
	 * @param globalServices
	 */
	public void setGlobalI18nService(Map<String,I18nService> globalServices);
	public Set<String> getKeys();
	public String getString(String key);
	/**
	 * Word seperated by english blank sign.I or He split by blank.
	 * @param key
	 * @return
	 */
	public String getSentence(String key);
	public String getSentence(String key,Locale locale);
	public String getString(String key, Locale locale);
	/**
	 * Get word in other namespace
	 * @param key
	 * @param namespace
	 * @return
	 */
	public String getGlobalString(String key,String namespace);
	public String getGlobalString(String key,String namespace, Locale locale);
	public String getGlobalSentence(String key,String namespace);
	public String getGlobalSentence(String key,String namespace, Locale locale);
	
	//format string
	public String getFormattedString(String key, Object... varValues);
	/**
	 * varValues fill the MessageFormat placeholders {0}, {1}, ... of the stored text in order.
	 */
	public String getFormattedString(String key, Object[] varValues, Locale locale);
	public String getGlobalFormattedString(String key, String namespace,Object[] varValues);
	public String getGlobalFormattedString(String key, String namespace,Object[] varValues, Locale locale);

	/**
	 * Merges the items of a namespace into the global namespace of that name (creating it when missing); items
	 * already there are kept.
	 * @param bundle the bundle the items come from, or null
	 */
	public void mergeIntoGlobal(I18nSingleNamespace sn, org.osgi.framework.Bundle bundle);

}
