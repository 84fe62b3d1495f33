/*
 * Adds a settable index i to JsfBeanWrapper, so each element of a wrapped list carries its
 * position; the list wrapper resets it on every get.
 */
package com.garvanix.common.servlet.jsf.util;

import com.garvanix.common.ejb.manage.IEntityCRUDService;

public class IndexedJsfBeanWrapper extends JsfBeanWrapper {

	public IndexedJsfBeanWrapper() {
	}

	public IndexedJsfBeanWrapper(Object bean, IEntityCRUDService crudService,
			JsfErrorHandler handler) {
		super(bean, crudService, handler);
	}

	protected int i;

	public int get$i() {
		return i;
	}

	public void set$i(int i) {
		this.i = i;
	}
	
}
