/*
 * Root of all script values: each reports one type flag and a set of flags it can be compared
 * with. The flags are single bits, so sets combine with | and are tested with &. It also holds the
 * shared NULL instance and an EqualUtil.
 */
package com.garvanix.aas.rt;

import com.garvanix.common.util.EqualUtil;

public abstract class GeneralData implements Comparable<GeneralData> {

	/**
	 * TYPE_UNKNOW is 0, so it adds nothing to a set and any & test against it gives 0.
	 */
	public static final int TYPE_UNKNOW = 0x000;
	public static final int TYPE_INT = 0x001;
	public static final int TYPE_DOUBLE = 0x002;
	public static final int TYPE_STRING = 0x004;
	public static final int TYPE_DATETIME = 0x008;
	public static final int TYPE_BOOL = 0x010;
	public static final int TYPE_OBJECT = 0x020;
	
	public static final int TYPE_FUNCTION = 0x040;
	public static final int TYPE_LIST = 0x080;
	
	public static final int TYPE_WEAKRESOURCE = 0x100;
	
	public static final int TYPE_NUMUBER_SET = TYPE_INT | TYPE_DOUBLE;
	/**
	 * Because TYPE_UNKNOW is 0, an ANull never counts as basic.
	 */
	public static final int TYPE_BASIC_SET =  TYPE_UNKNOW | TYPE_INT | TYPE_DOUBLE  | TYPE_STRING | TYPE_DATETIME | TYPE_BOOL ;
	
	public static BasicData NULL = new ANull(); 
	
	public static EqualUtil equalUtil = new EqualUtil();
	
	public abstract int getType();
	
	public abstract String getTypeDesc();
	
	public abstract int getComparableTypeSet();
	
	
	public static boolean isNumber(GeneralData b)
	{
		if((b.getType() & TYPE_NUMUBER_SET) !=0) return true;
		return false;
	}
	
	
	public static boolean isBasic(GeneralData b)
	{
		if((b.getType() & TYPE_BASIC_SET) !=0) return true;
		return false;
	}

	public boolean isBasic()
	{
		if((this.getType() & TYPE_BASIC_SET) !=0) return true;
		return false;
	}
	
	public boolean isNumber()
	{
		if((this.getType() & TYPE_NUMUBER_SET) !=0) return true;
		return false;
	}
	
	/**
	 * Only the list flag counts as complex.
	 */
	public boolean isComplex()
	{
		if((this.getType() & TYPE_LIST) !=0) return true;
		return false;
	}
	
	/**
	 * Picks one type by priority double, datetime, string, int: TYPE_INT | TYPE_DOUBLE (0x003)
	 * gives TYPE_DOUBLE. 0 returns as is; a set without these four bits, such as TYPE_BOOL alone,
	 * throws.
	 */
	public static int determineType(int checkTypeSet)
	{
		if(checkTypeSet==TYPE_UNKNOW) return checkTypeSet;
		
		if((checkTypeSet & TYPE_DOUBLE)!=0) return TYPE_DOUBLE;
		if((checkTypeSet & TYPE_DATETIME)!=0) return TYPE_DATETIME;
		if((checkTypeSet & TYPE_STRING)!=0) return TYPE_STRING;
		if((checkTypeSet & TYPE_INT)!=0) return TYPE_INT;
		
		throw new RuntimeException("determineType error! system bug!");
	}
	
	
	public abstract Object getObject();
}
