package com.garvanix.common.convert;

/**
 * Base of converters: the one-argument forms use the default format, and a format is parsed as given.
 */
public abstract class SimpleConverter<S, D, F> implements IConverter<S, D, F> {

	public D convert(S source) throws ConvertException {
		return convert(source, null);
	}

	public S restore(D value) throws ConvertException {
		return restore(value, null);
	}

	@SuppressWarnings("unchecked")
	public F parseFormat(String format) throws ConvertException {
		return (F) format;
	}
}
