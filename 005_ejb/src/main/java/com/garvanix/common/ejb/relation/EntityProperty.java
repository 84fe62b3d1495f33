/*
 * Describes one persistent member of an entity class as an int bit mask built from its JPA
 * annotations. getTypeInfo reads the annotations of an IMember and returns that mask. It also
 * fills a column name and, for the inverse side of a relation, the mappedBy name into the two
 * ObjectRef holders; the mask is then given to the constructor together with the declaring class
 * and the member. The is... methods only test bits of ptype, and the IMember methods forward to
 * the wrapped property, so the property must be set before any of them is called.
 */
package com.garvanix.common.ejb.relation;

import com.garvanix.common.reflect.IMember;
import com.garvanix.common.reflect.ObjectRef;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * 基类，用于存储属性类型标志
 * 
 * 
 */
public class EntityProperty<T> implements IMember<T>{
	
	/**非持久化属性*/
	public static final int TYPE_TRANSIANT=0x00000000;
	/**一般属性类型*/
	public static final int TYPE_PERSIST_PROPERTITY_BEGIN=0x00000001;
	/**实体属性*/
	public static final int TYPE_ENTITY_PROPERTY=0x00000002;
	/**主键 */
	public static final int TYPE_ID=0x00000004;
	/**唯一 */
	public static final int TYPE_UNIQUE=0x00000008;
	/**非空 */
	public static final int TYPE_NOTNULL=0x00000010;
	/**
	 * Same bit as TYPE_NOTNULL, so isRequired and isNotNull always give the same answer.
	 */
	public static final int TYPE_REQUIRED=TYPE_NOTNULL;
	/**内嵌对象 */
	public static final int TYPE_EMBED=0x00000040;
	/**版本号 */
	public static final int TYPE_VERSION=0x00000080;
	
	
	/**
	 * 一般指一对多或一对一关系中<b>不拥有</b>外键的一端，
	 * 外键可能建在class或class2表中
	 */
	public static final int TYPE_MAPPEDBY=0x00000400;
	/**
	 * 一般指一对多或一对一关系中<b>拥有</b>外键的一端，
	 * 外键可能建在class或class2表中
	 */
	public static final int TYPE_DEPENDENCY_ON=0x00000800;
	/**
	 * 一般指一对多或一对一关系中<b>拥有</b>外键的一端，
	 * 外键可能建在class或class2表中
	 */
	public static final int TYPE_OWMER=0x00000800;
	
	/**Large Object */
	public static final int TYPE_LOB=0x00001000;
	
	/**
	 * getTypeInfo sets TYPE_BIDIRECTIONAL whenever a relation annotation has a non-empty mappedBy;
	 * it never sets TYPE_UNIDIRECTIONAL, which only appears if a caller builds the mask itself.
	 */
	public static final int TYPE_BIDIRECTIONAL=0x00004000;
	public static final int TYPE_UNIDIRECTIONAL=0x00008000;
	/**关联对象提取方式*/
	public static final int TYPE_LAZY=0x00080000;
	/**
	 * getTypeInfo sets exactly one of LAZY or EAGER for each relation, EAGER whenever fetch is
	 * anything but FetchType.LAZY.
	 */
	public static final int TYPE_EAGER=0x00100000;
	
	/**关联级联类型*/
	public static final int TYPE_CASCADE_PERSIST=0x00200000;
	public static final int TYPE_CASCADE_MERGE=0x00400000;
	public static final int TYPE_CASCADE_REMOVE=0x00800000;
	public static final int TYPE_CASCADE_REFRESH=0x01000000;
	/**
	 * All four cascade bits together, 0x01E00000; isCascadeAll needs every one of them.
	 */
	public static final int TYPE_CASCADE_ALL=TYPE_CASCADE_PERSIST|TYPE_CASCADE_MERGE
			|TYPE_CASCADE_REMOVE|TYPE_CASCADE_REFRESH;	

	public static final int TYPE_ENTITY_RELATION_TYPE_BEGIN=0x04000000;
	/**
	 * Each end of a relation has its own bit, so a relation kind is the OR of a from-bit and a
	 * to-bit, e.g. TYPE_ONE_TO_MANY = 0x08000000|0x40000000 = 0x48000000; all of them stay below
	 * the sign bit.
	 */
	public static final int TYPE_FROM_ONE=0x08000000;
	public static final int TYPE_TO_ONE=0x10000000;
	public static final int TYPE_FROM_MANY=0x20000000;
	public static final int TYPE_TO_MANY=0x40000000;
	public static final int TYPE_ONE_TO_ONE=TYPE_FROM_ONE|TYPE_TO_ONE;
	public static final int TYPE_ONE_TO_MANY=TYPE_FROM_ONE|TYPE_TO_MANY;
	public static final int TYPE_MANY_TO_ONE=TYPE_FROM_MANY|TYPE_TO_ONE;
	public static final int TYPE_MANY_TO_MANY=TYPE_FROM_MANY|TYPE_TO_MANY;
	
	/**按序号排列的类型标志*/
	public static final int[] typeIndex={0,TYPE_ENTITY_PROPERTY,
		TYPE_ID,
		TYPE_UNIQUE,
		TYPE_NOTNULL,
		TYPE_NOTNULL,
		TYPE_EMBED,
		TYPE_VERSION,
		TYPE_MAPPEDBY,
		TYPE_DEPENDENCY_ON,
		TYPE_LOB,
		TYPE_BIDIRECTIONAL,
		TYPE_UNIDIRECTIONAL,
		TYPE_LAZY,
		TYPE_EAGER,
    	TYPE_CASCADE_PERSIST,TYPE_CASCADE_MERGE,
    	TYPE_CASCADE_REMOVE,TYPE_CASCADE_REFRESH,
    	
    	TYPE_FROM_ONE,
    	TYPE_TO_ONE,
    	TYPE_FROM_MANY,
    	TYPE_TO_MANY,
    	TYPE_ONE_TO_ONE,
    	TYPE_ONE_TO_MANY,
    	TYPE_MANY_TO_ONE,
    	TYPE_MANY_TO_MANY,
		TYPE_ONE_TO_ONE|TYPE_MAPPEDBY,
		TYPE_ONE_TO_MANY|TYPE_MAPPEDBY,
		TYPE_MANY_TO_MANY|TYPE_MAPPEDBY
		};

	public static int getTypeInfo(IMember m,
			ObjectRef<String> mapByRef, ObjectRef<String> columnName) {
		// Every non-transient member carries TYPE_ENTITY_PROPERTY, so a result of 0 can only mean
		// @Transient.
		int type=TYPE_ENTITY_PROPERTY;

		// Checked first, so a transient member returns before either holder is written.
		if(m.getAnnotation(Transient.class)!=null){
			return TYPE_TRANSIANT;
		}
		columnName.setValue(m.getName());
		if(m.getAnnotation(Id.class)!=null)
			type|=TYPE_ID;

		if(m.getAnnotation(Embedded.class)!=null)
			type|=TYPE_EMBED;

		if(m.getAnnotation(Version.class)!=null)
			type|=TYPE_VERSION;

		if(m.getAnnotation(Lob.class)!=null)
			type|=TYPE_LOB;
		Column column=(Column)m.getAnnotation(Column.class);
		if(column!=null){
			if(column.unique())
				type|=TYPE_UNIQUE;
			if(!column.nullable())
				type|=TYPE_NOTNULL;
			if(column.name().length()!=0)
				columnName.setValue(column.name());
		}
		// JoinColumn adds uniqueness and not-null just as Column does, but it never changes the
		// column name.
		JoinColumn joinColumn=(JoinColumn)m.getAnnotation(JoinColumn.class);
		if(joinColumn!=null){
			if(joinColumn.unique())
				type|=TYPE_UNIQUE;
			if(!joinColumn.nullable())
				type|=TYPE_NOTNULL;
		}
		// Stays null when no relation annotation is present, which skips the cascade loop below.
		CascadeType[] cts=null;
		if(m.getAnnotation(OneToOne.class)!=null){
			OneToOne oneToOne=(OneToOne)m.getAnnotation(OneToOne.class);
			type|=TYPE_ONE_TO_ONE;
			if(oneToOne.fetch()==FetchType.LAZY){
				type|=TYPE_LAZY;
			}else{
				type|=TYPE_EAGER;
			}
			// A non-empty mappedBy marks the inverse side, which is flagged bidirectional and
			// mapped-by and hands its name back; otherwise this side is marked as owning the
			// foreign key.
			if(!oneToOne.mappedBy().equals("")){
				type|=TYPE_ENTITY_PROPERTY|TYPE_BIDIRECTIONAL;
				type|=TYPE_MAPPEDBY;
				mapByRef.setValue(oneToOne.mappedBy());
			}else{
				type|=TYPE_OWMER;
			}
			if(!oneToOne.optional()){
				type|=TYPE_NOTNULL;
			}
			cts=oneToOne.cascade();
		}else if(m.getAnnotation(OneToMany.class)!=null){
			OneToMany oneToMany=(OneToMany)m.getAnnotation(OneToMany.class);
			type|=TYPE_ONE_TO_MANY;
			if(oneToMany.fetch()==FetchType.LAZY){
				type|=TYPE_LAZY;
			}else{
				type|=TYPE_EAGER;
			}
			if(!oneToMany.mappedBy().equals("")){
				type|=TYPE_ENTITY_PROPERTY|TYPE_BIDIRECTIONAL;
				type|=TYPE_MAPPEDBY;
				mapByRef.setValue(oneToMany.mappedBy());
			}else{
				type|=TYPE_OWMER;
			}
			cts=oneToMany.cascade();
		}else if(m.getAnnotation(ManyToOne.class)!=null){
			ManyToOne manyToOne=(ManyToOne)m.getAnnotation(ManyToOne.class);
			type|=TYPE_MANY_TO_ONE;
			if(manyToOne.fetch()==FetchType.LAZY){
				type|=TYPE_LAZY;
			}else{
				type|=TYPE_EAGER;
			}
			// ManyToOne has no mappedBy attribute, so this side is always marked as the owner.
			type|=TYPE_OWMER;
			cts=manyToOne.cascade();
			if(!manyToOne.optional()){
				type|=TYPE_NOTNULL;
			}
		}else if(m.getAnnotation(ManyToMany.class)!=null){
			ManyToMany manyToMany=(ManyToMany)m.getAnnotation(ManyToMany.class);
			type|=TYPE_MANY_TO_MANY;
			if(manyToMany.fetch()==FetchType.LAZY){
				type|=TYPE_LAZY;
			}else{
				type|=TYPE_EAGER;
			}
			if(!manyToMany.mappedBy().equals("")){
				type|=TYPE_ENTITY_PROPERTY|TYPE_BIDIRECTIONAL;
				type|=TYPE_MAPPEDBY;
				mapByRef.setValue(manyToMany.mappedBy());
			}else{
				type|=TYPE_OWMER;
			}
			cts=manyToMany.cascade();
		}
		if(cts!=null)
		for(CascadeType ct:cts){
			switch(ct){
			// ALL sets the four cascade bits at once; any value without a case here adds nothing.
			case ALL:type|=EntityProperty.TYPE_CASCADE_ALL;break;
			case PERSIST:type|=EntityProperty.TYPE_CASCADE_PERSIST;break;
			case MERGE:type|=EntityProperty.TYPE_CASCADE_MERGE;break;
			case REMOVE:type|=EntityProperty.TYPE_CASCADE_REMOVE;break;
			case REFRESH:type|=EntityProperty.TYPE_CASCADE_REFRESH;break;
			}
		}
		return type;
	}
	
    

	public int getPtype() {
		return ptype;
	}

	public void setPtype(int type) {
		this.ptype = type;
	}

	public void setId(String id){
		this.id=id;
	}
	public EntityProperty(){		
	}
	/**
	 * ptype is a mask of the TYPE_ constants, such as the one getTypeInfo returns; from is the
	 * entity class used by getId.
	 */
	public EntityProperty(Class from,IMember property,int ptype){
		this.from=from;
		this.property=property;
		this.ptype=ptype;
	}
	
	/**
	 * The single-flag tests below pass on any overlap with one bit, while the combined relation
	 * kinds further down require all of their bits.
	 */
	public boolean isUnique(){
		if((ptype&TYPE_UNIQUE)!=0){
			return true;
		}
		return false;
	}

	public boolean isId() {
		if((ptype&TYPE_ID)!=0){
			return true;
		}
		return false;
	}

	public boolean isNotNull() {
		if((ptype&TYPE_NOTNULL)!=0){
			return true;
		}
		return false;
	}
	public boolean isRequired() {
		return isNotNull();
	}
	public boolean isBidirectional() {
		if((ptype&TYPE_BIDIRECTIONAL)!=0){
			return true;
		}
		return false;
	}
	public boolean isUnidirectional() {
		if((ptype&TYPE_UNIDIRECTIONAL)!=0){
			return true;
		}
		return false;
	}
	
	
	public boolean isMapBy() {
		if((ptype&TYPE_MAPPEDBY)!=0){
			return true;
		}
		return false;
	}

	public boolean isFromOne() {
		if((ptype&TYPE_FROM_ONE)!=0){
			return true;
		}
		return false;
	}
	public boolean isFromMany() {
		if((ptype&TYPE_FROM_MANY)!=0){
			return true;
		}
		return false;
	}
	public boolean isToOne() {
		if((ptype&TYPE_TO_ONE)!=0){
			return true;
		}
		return false;
	}
	public boolean isToMany() {
		if((ptype&TYPE_TO_MANY)!=0){
			return true;
		}
		return false;
	}
	/**
	 * Needs both FROM_ONE and TO_ONE; a many-to-one mask shares TO_ONE but fails this test.
	 */
	public boolean isOneToOne() {
		if((ptype&TYPE_ONE_TO_ONE)==TYPE_ONE_TO_ONE){
			return true;
		}
		return false;
	}
	public boolean isOneToMany() {
		if((ptype&TYPE_ONE_TO_MANY)==TYPE_ONE_TO_MANY){
			return true;
		}
		return false;
	}
	public boolean isManyToOne() {
		if((ptype&TYPE_MANY_TO_ONE)==TYPE_MANY_TO_ONE){
			return true;
		}
		return false;
	}
	public boolean isManyToMany() {
		if((ptype&TYPE_MANY_TO_MANY)==TYPE_MANY_TO_MANY){
			return true;
		}
		return false;
	}
	
	public boolean isLazy() {
		if((ptype&TYPE_LAZY)!=0){
			return true;
		}
		return false;
	}

	public boolean isEager() {
		if((ptype&TYPE_EAGER)!=0){
			return true;
		}
		return false;
	}
	

	public boolean isEmbed() {
		if((ptype&TYPE_EMBED)!=0){
			return true;
		}
		return false;
	}

	public boolean isVersion() {
		if((ptype&TYPE_VERSION)!=0){
			return true;
		}
		return false;
	}
	
	public boolean isCascadeRemove() {
		if((ptype&TYPE_CASCADE_REMOVE)!=0){
			return true;
		}
		return false;
	}
	
	public boolean isCascadeRefresh() {
		if((ptype&TYPE_CASCADE_REFRESH)!=0){
			return true;
		}
		return false;
	}
	public boolean isCascadeMerge() {
		if((ptype&TYPE_CASCADE_MERGE)!=0){
			return true;
		}
		return false;
	}
	
	public boolean isCascadePersist() {
		if((ptype&TYPE_CASCADE_PERSIST)!=0){
			return true;
		}
		return false;
	}
	public boolean isCascadeAll() {
		if((ptype&TYPE_CASCADE_ALL)==TYPE_CASCADE_ALL){
			return true;
		}
		return false;
	}	
	
	public boolean isLob() {
		if((ptype&TYPE_LOB)!=0){
			return true;
		}
		return false;
	}
	

	/**
	 * True for each of the four relation kinds, since each includes a FROM_ONE or FROM_MANY bit.
	 */
	public boolean isRelation(){
		if(isFromOne()||isFromMany()){
			return true;
		}
		return false;
	}

	/**
	 * Cached key, null until getId builds it or setId supplies one.
	 */
	String id;
	public String getId(){
		if(id==null){
			id=property.getName()+'@'+from.getName();
		}
		return id;
	}


	public void setProperty(IMember property) {
		this.property = property;
	}
	public String toString(){
		return getId();
	}
	/**
	 * The IMember methods from here on pass straight through to the wrapped property.
	 */
	public Annotation getAnnotation(Class annotationType) {
		return property.getAnnotation(annotationType);
	}
	public Column getColumn(){
		return property.getAnnotation(Column.class);
	}
	public Annotation[] getAnnotations() {
		return property.getAnnotations();
	}

	public Class getDeclaringClass() {
		return property.getDeclaringClass();
	}


	public Class[] getItemTypes() {
		return property.getItemTypes();
	}

	public String getName() {
		return property.getName();
	}

	public Class getType() {
		return property.getType();
	}

	@SuppressWarnings("unchecked")
	public T getValue(Object obj) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		return property.getValue(obj);
	}

	public void setValue(Object obj, T v) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		property.setValue(obj, v);
	}
	protected IMember<T> property;
	/**
	 * Bit mask of TYPE_ constants read by all the is... tests.
	 */
	protected int ptype;
	Class from;

    
	public Class getFrom(){
		return from;
	}


	public boolean isReadOnly() {
		return property.isReadOnly();
	}
}
