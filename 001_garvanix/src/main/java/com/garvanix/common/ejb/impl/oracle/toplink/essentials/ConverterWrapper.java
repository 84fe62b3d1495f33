/*
 * Adapts an IConverter to TopLink's Converter interface, so a converter configured for a field
 * translates between entity values and column values.
 */
package com.garvanix.common.ejb.impl.oracle.toplink.essentials;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.convert.IConverter;

import oracle.toplink.essentials.mappings.DatabaseMapping;
import oracle.toplink.essentials.mappings.converters.Converter;
import oracle.toplink.essentials.sessions.Session;

public class ConverterWrapper implements Converter{
	
	IConverter converter;

	public IConverter getConverter() {
		return converter;
	}

	public void setConverter(IConverter converter) {
		this.converter = converter;
	}

	public Object convertDataValueToObjectValue(Object dv, Session session) {
		// Null passes through in both directions without reaching the converter. A
		// ConvertException is rethrown unchecked because these TopLink methods declare no checked
		// exceptions.
		if(dv==null){
			return null;
		}
		try {
			return converter.restore(dv);
		} catch (ConvertException e) {
			throw new RuntimeException( e);
		}
	}

	public Object convertObjectValueToDataValue(Object ov, Session session) {
		if(ov==null){
			return null;
		}
		try {
			return converter.convert(ov);
		} catch (ConvertException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Nothing to set up here; the IConverter must be supplied through setConverter before any
	 * conversion.
	 */
	public void initialize(DatabaseMapping mapping, Session session) {

	}

	public boolean isMutable() {
		return false;
	}

}
