/*
 * Sends a Project holding lazy TopLink collections through Hessian between a binding that has the
 * SerializerRegieter serializers and a plain one, and checks how an unloaded list looks in JSON.
 * roundTrip writes the object with one binding's serializer factory and reads it back with the
 * other's, so only the side that registered serializers changes the collections. The first test
 * goes from server to client and then back again. The second test registers on a fresh binding and
 * then serializes with the default EJsonManager.
 */
package com.garvanix.common.remote.ejb.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.SerializerFactory;
import com.garvanix.common.reflect.FieldAccesser;
import com.garvanix.common.remote.core.UnAccessableList;
import com.garvanix.common.remote.core.UnAccessableSet;
import com.garvanix.common.remote.core.hessian.HessianBinding;
import com.garvanix.common.remote.ejb.io.hessian.toplink.ValueHolder;
import com.garvanix.ejson.EJsonManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import oracle.toplink.essentials.indirection.IndirectList;
import oracle.toplink.essentials.indirection.IndirectSet;

import org.junit.Test;

/**
 * Lazy TopLink collections over Hessian: the server (with the 014 serializers) sends unloaded ones as placeholders
 * and turns placeholders sent back into unloaded collections again.
 */
public class SerializerRegieterTest {

	/**
	 * The three untyped fields hold an unloaded IndirectList, an unloaded IndirectSet and a loaded
	 * IndirectList in the first test.
	 */
	public static class Project implements Serializable {
		private static final long serialVersionUID = 1L;
		List tasks;
		Set members;
		List loaded;

		public List getTasks() {
			return tasks;
		}
	}

	static Object roundTrip(HessianBinding from, HessianBinding to, Object o) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		HessianOutput out = new HessianOutput(bos);
		out.setSerializerFactory(factory(from));
		out.writeObject(o);
		// The flush pushes buffered output into bos before its bytes are read.
		out.flush();
		Hessian2Input in = new Hessian2Input(new ByteArrayInputStream(bos.toByteArray()));
		in.setSerializerFactory(factory(to));
		return in.readObject();
	}

	static SerializerFactory factory(HessianBinding b) throws Exception {
		// The factory is read from the binding's field named serializerFactory, so the round trip
		// uses exactly the factory the binding itself uses.
		return new FieldAccesser<HessianBinding, SerializerFactory>(b, "serializerFactory").get();
	}

	@Test
	public void unloadedCollectionsTravelAsPlaceholders() throws Exception {
		HessianBinding server = new HessianBinding();
		SerializerRegieter.registerNecessarySerializeres(server);
		HessianBinding client = new HessianBinding();
		Project p = new Project();
		p.tasks = new IndirectList();
		((IndirectList) p.tasks).setValueHolder(new ValueHolder(false));
		p.members = new IndirectSet();
		((IndirectSet) p.members).setValueHolder(new ValueHolder(true));
		p.loaded = new IndirectList();
		p.loaded.add("a");

		// From server to client, each unloaded collection arrives as a placeholder that keeps the
		// name of its original class, while the loaded list arrives with its element.
		Project c = (Project) roundTrip(server, client, p);
		assertEquals(IndirectList.class.getName(), ((UnAccessableList) c.tasks).getType());
		assertEquals(IndirectSet.class.getName(), ((UnAccessableSet) c.members).getType());
		assertEquals(Arrays.asList("a"), c.loaded);
		// Reading the contents of a placeholder throws IllegalStateException, and size() is enough
		// to show it.
		try {
			c.tasks.size();
			fail();
		} catch (IllegalStateException e) {
			// not loaded on the server
		}

		// From client to server, the placeholders become Indirect collections again that report
		// not instantiated, and isEmpty on the list answers true.
		Project s = (Project) roundTrip(client, server, c);
		assertFalse(((IndirectList) s.tasks).isInstantiated());
		assertFalse(((IndirectSet) s.members).isInstantiated());
		assertTrue(s.tasks.isEmpty());
	}

	@Test
	public void unloadedListIsAnEmptyPlaceholderInJson() throws Exception {
		SerializerRegieter.registerNecessarySerializeres(new HessianBinding());
		Project p = new Project();
		p.tasks = new IndirectList();
		((IndirectList) p.tasks).setValueHolder(new ValueHolder(false));
		String json = EJsonManager.getDefaultManager().serialize(p);
		assertTrue(json, json.contains("\"empty\":true") && json.contains("\"instantiated\":false"));
		p.tasks = new IndirectList(Arrays.asList("x"));
		// An unloaded list is written as an object carrying its empty and instantiated flags. A
		// list holding "x" is written as a plain array, and the null members and loaded fields are
		// left out of the output.
		assertEquals("{\"tasks\":[\"x\"]}", EJsonManager.getDefaultManager().serialize(p));
	}
}
