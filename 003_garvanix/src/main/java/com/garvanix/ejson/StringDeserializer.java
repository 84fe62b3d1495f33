/*
 * Reads a string value. Each of the three overloads ignores the class and item types and returns
 * the reader's next quoted string, so the result is the same whichever overload a caller picks.
 */
package com.garvanix.ejson;

public class StringDeserializer extends AbstractDeserializer<String> {

      
	/**
	 * @see com.garvanix.ejson.IEJsonDeserializer#deserialize(com.garvanix.ejson.EJsonReader, java.lang.Class)
	 */
	@Override
	public String deserialize(EJsonReader tokener, Class cls) {
		return tokener.readNextQuoteString();
	}

     
	/**
	 * @see com.garvanix.ejson.IEJsonDeserializer#deserialize(com.garvanix.ejson.EJsonReader)
	 */
	@Override
	public String deserialize(EJsonReader tokener) {
		return tokener.readNextQuoteString();
	}

     
	/**
	 * @see com.garvanix.ejson.IEJsonDeserializer#deserialize(com.garvanix.ejson.EJsonReader, java.lang.Class, java.lang.Class[])
	 */
	@Override
	public String deserialize(EJsonReader tokener, Class cls, Class... itemTypes) {

		return tokener.readNextQuoteString();
	}

}
