/*
 * Extends EntityProperty with a target class and the member on the other side of the relation.
 * Each relation is keyed by a string built from its source class, member name and target class,
 * and hashCode and equals rest on that key.
 */
package com.garvanix.common.ejb.relation;

import com.garvanix.common.reflect.IMember;

/**
 * 描述两个Entity的关联对象
 * 
 */
public class EntityRelation extends EntityProperty{
	

	
	public EntityRelation(){		
	}
	public EntityRelation(Class from,Class to,int type,IMember property,IMember inverseProperty){
		this.from=from;
		this.to=to;
		this.property=property;
		this.inverseProperty=inverseProperty;

		this.ptype=type;
	}

	/* (non-Javadoc)
	 * @see com.garvanix.common.ejb.relation.EntityProperty#getFrom()
	 */
	public Class getFrom() {
		return from;
	}

	public void setFrom(Class from) {
		this.from = from;
	}

	public Class getTo() {
		return to;
	}

	public void setTo(Class to) {
		this.to = to;
	}
	/* (non-Javadoc)
	 * @see com.garvanix.common.ejb.relation.EntityProperty#getId()
	 */
	@Override
	public String getId(){
		// Returns null without caching while from, to or property is missing, so the key can still
		// be built later, e.g. "pkg.Order.items-->pkg.Item".
		if(id==null){
			if(from==null||to==null||property==null)
				return null;
			id=from.getName()+'.'+property.getName()+"-->"+to.getName();
		}
		return id;
	}

	public int hashCode() {
		String key=getId();
		return key==null?0:key.hashCode();
	}

	public boolean equals(Object obj) {
		getId();
		if (obj instanceof EntityRelation) {
			EntityRelation r = (EntityRelation) obj;
			// Two relations that both lack a key count as equal, which matches hashCode giving 0
			// for both.
			if(id==null){
				if(r.id==null){
					return true;
				}
				return false;
			}
			return id.equals(r.getId());
		}
		return false;
	}

	Class to;
	IMember inverseProperty=null;
	public IMember getInverseProperty() {
		return inverseProperty;
	}
	/**
	 * Looks up the entity info of the inverse member's declaring class, then the relation there
	 * with that member's name.
	 */
	public EntityRelation getInverseRelation(EntityInfoPool pool){
		if(inverseProperty==null){
			return null;
		}
		EntityInfo ei=pool.getEntityInfo(inverseProperty.getDeclaringClass());
		return ei.getRelation(inverseProperty.getName());
	}
	public void setInverseProperty(IMember inverseProperty) {
		this.inverseProperty = inverseProperty;
	}
}
