/*
 * Round-trips objects through standard Java serialization: convertToBytes writes one object to a
 * byte array, and restore reads it back. The object graph must therefore be Serializable.
 */
package com.garvanix.common.ejb.manage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象的序列化辅助类.
 *
 */
public class SerializeHelper {
	/**
	 * 将对象转换成字节数组.
	 * 
	 * @param obj
	 * @return byte[]
	 */
	public static byte[] convertToBytes(Object obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream(out);
		oout.writeObject(obj);
		// Closing flushes the object stream's internal buffer into out, so the array must be read
		// only after this.
		oout.close();
		return out.toByteArray();
	}

	/**
	 * 从字节数组还原一个对象.
	 * 
	 * @param extAttributeData
	 * @return 还原的对象，字节数组为null时返回null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T restore(byte[] extAttributeData, Class<T> t) throws IOException, ClassNotFoundException {
		if (extAttributeData == null) {
			return null;
		}
		ByteArrayInputStream in = new ByteArrayInputStream(extAttributeData);
		ObjectInputStream oin = new ObjectInputStream(in);
		// The cast is unchecked, so a different stored type surfaces as ClassCastException where
		// the caller uses the result.
		T result = (T) oin.readObject();
		oin.close();
		return result;
	}
}
