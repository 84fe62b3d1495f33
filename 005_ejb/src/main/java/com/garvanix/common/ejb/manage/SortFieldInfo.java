package com.garvanix.common.ejb.manage;

import com.garvanix.common.annotations.ejb.ui.SortField;

/**
 * Sorting uses only order: fields with equal order compare as 0 and keep their list order under a
 * stable sort.
 */
public class SortFieldInfo implements Comparable<SortFieldInfo>{
	String field;
	int	order;
	boolean isASC=true;
	public SortFieldInfo(){};
	
	/**
	 * Field name and direction come from the annotation; order is the position the caller passes
	 * in.
	 */
	public SortFieldInfo(SortField s,int order){
		this.field=s.field();
		this.isASC=s.isASC();
		this.order=order;
	}
	
	/**
	 * @param field
	 * @param order
	 * @param isASC
	 */
	public SortFieldInfo(String field, int order, boolean isASC) {
		super();
		this.field = field;
		this.order = order;
		this.isASC = isASC;
	}

	/**
	 * @return the field
	 */
	public String getField() {
		return field;
	}

	/**
	 * @param field the field to set
	 */
	public void setField(String field) {
		this.field = field;
	}

	/**
	 * @return the isASC
	 */
	public boolean isASC() {
		return isASC;
	}

	/**
	 * @param isASC the isASC to set
	 */
	public void setASC(boolean isASC) {
		this.isASC = isASC;
	}
	/**
	 * return the index of this field as an order sorting field
	 * @return
	 */
	public int getOrder(){
		return order;
	}
	/**
	 * set this field's sort order.
	 */
	public void setOrder(int order){
		this.order=order;
	};

	@Override
	public int compareTo(SortFieldInfo o) {
		// Compares instead of subtracting, which would overflow for far apart values such as
		// Integer.MIN_VALUE and 1.
		return order==o.order?0:(order>o.order?1:-1);
	}
}
