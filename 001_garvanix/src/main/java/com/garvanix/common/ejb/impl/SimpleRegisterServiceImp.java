/*
 * A Context held in one HashMap with no subcontexts. Names are plain keys, so
 * "java:comp/env/emf/unit" and "emf/unit" are separate entries. The Name overloads of lookup,
 * bind, rebind, unbind and rename convert the name with toString and call the String form. The
 * String methods that touch the map are synchronized on the instance. Listing, subcontexts and
 * name parsers throw OperationNotSupportedException.
 */
package com.garvanix.common.ejb.impl;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * The simple JNDI registry of the framework: a flat map from names (as "jdbc/ds" or "java:comp/env/emf/unit") to
 * objects; lookup of an unbound name gives null.
 */
@EasyService(interfaces = { ISimpleRegisterService.class, Context.class }, properties = @Property(name = "type", value = "simple"))
public class SimpleRegisterServiceImp implements ISimpleRegisterService, Context {

	Map<String, Object> bindings = new HashMap<String, Object>();
	// Environment properties are only stored and returned; no lookup reads them.
	Hashtable<Object, Object> env = new Hashtable<Object, Object>();

	// Reuses the instance already registered with the mock service manager, so repeated calls give
	// the same registry. A new instance is registered under both interfaces with the filter
	// (type=simple).
	public static SimpleRegisterServiceImp getMock() {
		EasyServiceManagerImpMock esm = EasyServiceManagerImpMock.getMock();
		SimpleRegisterServiceImp imp = (SimpleRegisterServiceImp) esm.getService(ISimpleRegisterService.class, null);
		if (imp == null) {
			imp = new SimpleRegisterServiceImp();
			esm.registerService(ISimpleRegisterService.class.getName(), "(type=simple)", imp);
			esm.registerService(Context.class.getName(), "(type=simple)", imp);
		}
		return imp;
	}

	public synchronized Object lookup(String name) {
		return bindings.get(name);
	}

	// register and rebind both replace any existing binding without error.
	public synchronized void register(String name, Object obj) {
		bindings.put(name, obj);
	}

	public synchronized void rebind(String name, Object obj) {
		bindings.put(name, obj);
	}

	public Object lookup(Name name) {
		return lookup(name.toString());
	}

	public synchronized void bind(String name, Object obj) throws NamingException {
		// Uses containsKey rather than get, so a name bound to null still counts as bound.
		if (bindings.containsKey(name)) {
			throw new NameAlreadyBoundException(name);
		}
		bindings.put(name, obj);
	}

	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	public void rebind(Name name, Object obj) {
		rebind(name.toString(), obj);
	}

	public synchronized void unbind(String name) {
		bindings.remove(name);
	}

	public void unbind(Name name) {
		unbind(name.toString());
	}

	public synchronized void rename(String oldName, String newName) throws NamingException {
		// Entering the lock again through bind is allowed because Java monitors are reentrant. An
		// unbound oldName moves a null value to newName.
		bind(newName, bindings.remove(oldName));
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		rename(oldName.toString(), newName.toString());
	}

	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		throw new OperationNotSupportedException("list");
	}

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		throw new OperationNotSupportedException("list");
	}

	public NamingEnumeration<javax.naming.Binding> listBindings(Name name) throws NamingException {
		throw new OperationNotSupportedException("listBindings");
	}

	public NamingEnumeration<javax.naming.Binding> listBindings(String name) throws NamingException {
		throw new OperationNotSupportedException("listBindings");
	}

	public void destroySubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext");
	}

	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext");
	}

	public Context createSubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("createSubcontext");
	}

	public Context createSubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("createSubcontext");
	}

	public Object lookupLink(Name name) {
		// A flat map holds no links, so resolving a link is the same as a plain lookup.
		return lookup(name);
	}

	public Object lookupLink(String name) {
		return lookup(name);
	}

	public NameParser getNameParser(Name name) throws NamingException {
		throw new OperationNotSupportedException("getNameParser");
	}

	public NameParser getNameParser(String name) throws NamingException {
		throw new OperationNotSupportedException("getNameParser");
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		// The prefix is cloned because addAll changes the Name it is called on, and the caller's
		// prefix must stay unchanged.
		return ((Name) prefix.clone()).addAll(name);
	}

	public String composeName(String name, String prefix) {
		// For name "ds" and prefix "jdbc" this gives "jdbc/ds"; an empty prefix gives the name
		// alone.
		return prefix.length() == 0 ? name : prefix + "/" + name;
	}

	public Object addToEnvironment(String propName, Object propVal) {
		return env.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) {
		return env.remove(propName);
	}

	public Hashtable<?, ?> getEnvironment() {
		// The live table is returned, so changes the caller makes are seen by later calls.
		return env;
	}

	public void close() {
	}

	public String getNameInNamespace() {
		return "";
	}
}
