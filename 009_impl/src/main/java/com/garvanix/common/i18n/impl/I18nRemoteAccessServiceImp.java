/*
 * Pulls another i18n container's configured namespaces into this one. The remote conf map is
 * copied into the activator's conf map and stored under the activator's bundle in the per-bundle
 * namespace map, and one i18n service component per namespace is started through the shared
 * factory.
 */
package com.garvanix.common.i18n.impl;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.i18n.I18nMultiNamespace;
import com.garvanix.common.i18n.I18nRemoteAccessService;
import com.garvanix.common.i18n.I18nSingleNamespace;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;

@EasyService
public class I18nRemoteAccessServiceImp implements I18nRemoteAccessService {
	@ESRef(target = "(component.factory=com.garvanix.common.i18n.I18nService_ES_Factory)")
	static ComponentFactory cf;

	@Override
	public Map<String, I18nSingleNamespace> getI18nMapInConf() {
		// Returns the activator's static map itself, so callers read and change the live conf
		// namespaces.
		return I18nServiceActivator.i18nMapInConf;
	}

	@Override
	public void mergeRemoteI18n(I18nRemoteAccessService remoteAccessService) {
		Map<String, I18nSingleNamespace> mn = new HashMap<String, I18nSingleNamespace>(remoteAccessService.getI18nMapInConf());
		getI18nMapInConf().putAll(mn);
		for (Map.Entry<String, I18nSingleNamespace> en : mn.entrySet()) {
			try {
				// Only the entries of the copy are replaced with clones, for use by the namespace
				// map and the components below. If a clone is refused, the error is printed and
				// the original instance stays.
				en.setValue(en.getValue().clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		// The namespaces must be in the namespace map before the components are created, because
		// each new component's activate looks them up there by bundle id and namespace.
		I18nMultiNamespace oldmn = I18nServiceActivator.i18nNamespaceMap
				.get(I18nServiceActivator.activatorBundle.getBundleId());
		if (oldmn != null) {
			oldmn.getI18nNamespaces().putAll(mn);
		} else {
			I18nMultiNamespace nmn = new I18nMultiNamespace();
			nmn.getI18nNamespaces().putAll(mn);
			I18nServiceActivator.i18nNamespaceMap.put(I18nServiceActivator.activatorBundle.getBundleId(), nmn);
		}
		List<ComponentInstance> list = I18nServiceActivator.i18nComponetServiceMap
				.get(I18nServiceActivator.activatorBundle);
		if (list == null) {
			list = new ArrayList<ComponentInstance>();
			I18nServiceActivator.i18nComponetServiceMap.put(I18nServiceActivator.activatorBundle, list);
		}
		for (Map.Entry<String, I18nSingleNamespace> en : mn.entrySet()) {

			Dictionary dic = new Hashtable();
			dic.put("register-bundle", I18nServiceActivator.activatorBundle.getBundleId());
			dic.put("namespace", en.getKey());
			list.add(cf.newInstance(dic));
		}
	}

}
