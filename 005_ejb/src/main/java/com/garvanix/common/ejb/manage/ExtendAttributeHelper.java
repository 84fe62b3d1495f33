/*
 * Turns an Extendable's extended-attribute map into bytes with Java object serialization, and
 * reads such bytes back into a map. A null byte array reads back as a new empty HashMap.
 */
package com.garvanix.common.ejb.manage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ExtendAttributeHelper {
	public static byte[] convertToBytes(Extendable e) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream(out);
		oout.writeObject(e.getExtAttributes());
		// Closing flushes the ObjectOutputStream's buffer; without it, toByteArray could return
		// incomplete data.
		oout.close();
		return out.toByteArray();
	}

	public static Map<String, String> convertToMap(byte[] extAttributeData) throws Exception {
		if (extAttributeData == null) {
			return new HashMap<String, String>();
		}
		ByteArrayInputStream in = new ByteArrayInputStream(extAttributeData);
		ObjectInputStream oin = new ObjectInputStream(in);
		// Whatever object was serialized comes back as is. A null map written by convertToBytes
		// reads back as null, and a non-Map object fails the cast with ClassCastException.
		Map<String, String> rt = (Map<String, String>) oin.readObject();
		oin.close();
		return rt;
	}
}
