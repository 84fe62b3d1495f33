/*
 * Handles SAX parse problems. A warning is printed to standard error with its line number and
 * parsing goes on, while errors and fatal errors are rethrown, which ends the parse.
 */
package com.garvanix.common.conf.impl;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reports warnings of server.xml and stops on errors.
 */
public class MyErrorHandler implements ErrorHandler {

	public void warning(SAXParseException e) throws SAXException {
		System.err.println("warning in config file at line " + e.getLineNumber() + ": " + e.getMessage());
	}

	public void error(SAXParseException e) throws SAXException {
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXException {
		throw e;
	}
}
