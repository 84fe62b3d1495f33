/*
 * Contract for merging another service's translations and exposing configured namespace tables by
 * name.
 */
package com.garvanix.common.i18n;

import java.util.Map;

public interface I18nRemoteAccessService {
	public void mergeRemoteI18n(I18nRemoteAccessService subI18nService);
	public Map<String,I18nSingleNamespace> getI18nMapInConf();
}
