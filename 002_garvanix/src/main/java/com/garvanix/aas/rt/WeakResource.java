/*
 * Wildcard resource that matches anything: property lookups and getObject return the
 * MatchForeverObject singleton whatever the name or flag, compareTo always returns 0 and equals
 * always returns true. resourceType is only stored and returned.
 */
package com.garvanix.aas.rt;

public class WeakResource extends GeneralData implements IResolvable {

	protected String resourceType;

	
	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	@Override
	public Object getPropertity(String name, boolean throwException)
			throws NoSuchPropertityException {
		return MatchForeverObject.getMatchForeverObject();
	}

	@Override
	public int getComparableTypeSet() {
		// Comparable with numbers, strings, datetimes, booleans and lists, but not objects or
		// functions.
		return TYPE_NUMUBER_SET | TYPE_STRING | TYPE_DATETIME | TYPE_BOOL | TYPE_LIST;
	}

	@Override
	public Object getObject() {
		return MatchForeverObject.getMatchForeverObject();
	}

	@Override
	public int getType() {
		return TYPE_WEAKRESOURCE;
	}

	@Override
	public String getTypeDesc() {
		return "WeakResource";
	}

	@Override
	public int compareTo(GeneralData o) {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		
		return true;
	}
	
	

}
