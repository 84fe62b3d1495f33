/*
 * A permission over remote services: either the plain named form or one built from an interface
 * and its allowed request methods.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.ObjectPermission;

public class RemoteServiceAccessPermission extends ObjectPermission {


    
	public RemoteServiceAccessPermission() {
		super("RemoteServiceAccessPermission");
	}

	public RemoteServiceAccessPermission(Class itf,String ... requestMethods) {
		super(itf, requestMethods);
	}

	
   
}
