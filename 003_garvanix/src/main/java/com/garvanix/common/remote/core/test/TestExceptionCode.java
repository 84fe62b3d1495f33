/*
 * Prints the XML that EasyObjectXMLTransformerImpl.export produces for a LoginException, to show
 * how an exception is serialized.
 */
package com.garvanix.common.remote.core.test;

import com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl;

import javax.security.auth.login.LoginException;

public class TestExceptionCode {
	public static void main(String[] args) {
		LoginException ex=new LoginException("invalid user or password");
		EasyObjectXMLTransformerImpl xtf=new EasyObjectXMLTransformerImpl();
		System.out.println(xtf.export(ex));
	}
}
