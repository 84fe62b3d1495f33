/*
 * Contract for callable script functions: variadic, one- and two-argument invoke forms, an
 * argument count and a name.
 */
package com.garvanix.aas.rt;

public interface IFunction {

	public static final int ARG_NUM_VARIABLE = 0;
	
	public GeneralData invoke(GeneralData ...args) throws DataTypeMatchException;
	public GeneralData invoke1(GeneralData arg) throws DataTypeMatchException;
	public GeneralData invoke2(GeneralData arg1,GeneralData arg2) throws DataTypeMatchException;
	
	public int getArgumentsNum();
	
	public String getName();
}
