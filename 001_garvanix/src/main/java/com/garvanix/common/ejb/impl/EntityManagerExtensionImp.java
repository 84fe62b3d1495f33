/*
 * Reports whether a collection has been loaded: a TopLink IndirectContainer answers for itself,
 * and any other collection counts as loaded.
 */
package com.garvanix.common.ejb.impl;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.ejb.EntityManagerExtension;

import java.util.Collection;

import oracle.toplink.essentials.indirection.IndirectContainer;

@EasyService
public class EntityManagerExtensionImp implements EntityManagerExtension {

	@Override
	public boolean isInstantiated(Collection c) {
		if (c instanceof IndirectContainer)
			return ((IndirectContainer) c).isInstantiated();
		else
			return true;
	}

}
