package com.garvanix.common.convert;

/**
 * A two-way converter between a source value S (usually a String) and a value D, with an optional format F.
 * Implementations are created by class name, so they need a public no-arg constructor.
 */
public interface IConverter<S, D, F> {

	D convert(S source) throws ConvertException;

	D convert(S source, F format) throws ConvertException;

	S restore(D value) throws ConvertException;

	S restore(D value, F format) throws ConvertException;

	F parseFormat(String format) throws ConvertException;
}
