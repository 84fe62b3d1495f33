/*
 * Builds and holds the persistence metadata of one entity class: its name, each property wrapped
 * as an EntityProperty, and its relations to other entities. These are indexed by property name,
 * column name, type bit and target class. The constructor reads the class once through the pool's
 * ClassInfoPool and fills each forward index; it leaves the inverse-relation maps empty, and they
 * can be filled through the Updatable getters or the setters. The plain getters pass maps through
 * CollectionsUtils wrappers, while the Updatable ones hand out the live maps, so writes through
 * them change this object.
 */
package com.garvanix.common.ejb.relation;

import com.garvanix.common.reflect.ClassInfo;
import com.garvanix.common.reflect.ClassInfoPool;
import com.garvanix.common.reflect.IMember;
import com.garvanix.common.reflect.ObjectRef;
import com.garvanix.common.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.MappedSuperclass;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

public class EntityInfo<T> {
    String name;
    EntityProperty[] uniqueConstraints;
    Map<String, EntityRelation> propertyRelationMap = new HashMap<>();
    /**
     * Maps each type bit from EntityProperty.typeIndex to the properties carrying it; bucket 0
     * holds the non-persistent ones.
     */
    Map<Integer,List<EntityProperty>> typePropertiesMap = new HashMap<>();
    Map<Integer,List<EntityRelation>> typeRelationMap = new HashMap<>();
    /**
     * Maps each target entity class to the relations that point at it from this class.
     */
    Map<Class,List<EntityRelation>> classRelationMap = new HashMap<>();
    Map<Integer,List<EntityRelation>> typeInverseRelationMap = new HashMap<>();
    Map<Class,List<EntityRelation>> classInverseRelationMap = new HashMap<>();
    Map<String,EntityProperty> propertyMap = new HashMap<>();
    /**
     * Maps column names to properties, for persistent properties only; unique-constraint column
     * names are resolved through it.
     */
    Map<String,EntityProperty> columnMap = new HashMap<>();

    transient IEntityInfoPool entityInfoPool;

    private ClassInfo<T> classInfo;

    public Map<Class, List<EntityRelation>> getClassRelationMap() {
        return classRelationMap;
    }
    public void setClassRelationMap( Map<Class, List<EntityRelation>> classRelationMap ) {
        this.classRelationMap = classRelationMap;
    }
    public Map<String,EntityProperty> getPropertyMap() {
        return CollectionsUtils.unmodifiableNotNullMap( propertyMap );
    }
    public Map<String,EntityProperty> getUpdatablePropertyMap() {
        return propertyMap;
    }
    public void setPropertyMap( Map<String,EntityProperty> propertyMap ) {
        this.propertyMap = propertyMap;
    }
    public Map<String, EntityRelation> getPropertyRelationMap() {
        return CollectionsUtils.unmodifiableNotNullMap(propertyRelationMap);
    }
    public Map<String, EntityRelation> getUpdatablePropertyRelationMap() {
        return propertyRelationMap;
    }
    public void setPropertyRelationMap( Map<String, EntityRelation> propertyRelationMap ) {
        this.propertyRelationMap = propertyRelationMap;
    }
    public Map<Integer,List<EntityProperty>> getUpdatableTypePropertiesMap() {
        return typePropertiesMap;
    }
    public Map<Integer,List<EntityProperty>> getTypePropertiesMap() {
        return CollectionsUtils.unmodifiableNotNullMap(typePropertiesMap);
    }
    public void setTypePropertiesMap( Map<Integer,List<EntityProperty>> typePropertiesMap ) {
        this.typePropertiesMap = typePropertiesMap;
    }
    public ClassInfo<T> getClassInfo() {
        return classInfo;
    }
    public void setClassInfo( ClassInfo<T> classInfo ) {
        this.classInfo = classInfo;
    }
    public List<EntityRelation> getRelations( int type ) {
        return CollectionsUtils.unmodifiableNotNullList(typeRelationMap.get(type));
    }
    public List<EntityRelation> getUpdatableRelations( int type ) {
        return typeRelationMap.get(type);
    }
    public List<EntityRelation> getRelations( Class c ) {
        return CollectionsUtils.unmodifiableNotNullList(classRelationMap.get(c));
    }
    public List<EntityRelation> getUpdatableRelations( Class c ) {
        return classRelationMap.get(c);
    }
    public List<EntityRelation> getInverseRelations( int type ) {
        return CollectionsUtils.unmodifiableNotNullList(typeInverseRelationMap.get(type));
    }
    public List<EntityRelation> getUpdatableInverseRelations( int type ) {
        return typeInverseRelationMap.get(type);
    }
    public List<EntityRelation> getInverseRelations( Class c ) {
        return CollectionsUtils.unmodifiableNotNullList(classInverseRelationMap.get(c));
    }
    public List<EntityRelation> getUpdatableInverseRelations( Class c ) {
        return classInverseRelationMap.get( c );
    }
    public Map<Class, List<EntityRelation>> getClassInverseRelationMap() {
        return  CollectionsUtils.unmodifiableNotNullMap(classInverseRelationMap);
    }
    public Map<Class, List<EntityRelation>> getUpdatableClassInverseRelationMap() {
        return classInverseRelationMap;
    }
    public void setClassInverseRelationMap( Map<Class, List<EntityRelation>> classInverseRelationMap ) {
        this.classInverseRelationMap = classInverseRelationMap;
    }
    public Map<Integer, List<EntityRelation>> getTypeInverseRelationMap() {
        return CollectionsUtils.unmodifiableNotNullMap( typeInverseRelationMap );
    }
    public Map<Integer, List<EntityRelation>> getUpdatableTypeInverseRelationMap() {
        return typeInverseRelationMap;
    }
    public void setTypeInverseRelationMap( Map<Integer, List<EntityRelation>> typeInverseRelationMap ) {
        this.typeInverseRelationMap = typeInverseRelationMap;
    }
    public List<EntityProperty> getProperties( int type ) {
        return CollectionsUtils.unmodifiableNotNullList(typePropertiesMap.get(type));
    }
    public List<EntityProperty> getUpdatableProperties( int type ) {
        return typePropertiesMap.get(type);
    }
    /**
     * Only the first id property is returned, so with several id properties EntityEqualor compares
     * on that one alone; the result is null when there is none.
     */
    public EntityProperty getSimpleIdProperty() {
        List<EntityProperty> ids = typePropertiesMap.get(EntityProperty.TYPE_ID);
        return ids == null ? null : ids.get(0);
    }
    public EntityRelation getRelation( String property ) {
        return propertyRelationMap.get(property);
    }
    public Collection<EntityRelation> getAllRelations() {
        return CollectionsUtils.unmodifiableNotNullCollection(propertyRelationMap.values());
    }
    /**
     * Only the TYPE_ENTITY_PROPERTY bucket of the inverse index is returned as the full set of
     * inverse relations.
     */
    public List<EntityRelation> getAllInverseRelations() {
        return CollectionsUtils.unmodifiableNotNullList(typeInverseRelationMap.get(EntityProperty.TYPE_ENTITY_PROPERTY));
    }
    public Collection<EntityProperty> getAllProperties() {
        return CollectionsUtils.unmodifiableNotNullCollection(propertyMap.values());
    }
    public Class<T> getType(){
        return classInfo.getType();
    }
    public EntityProperty getProperty(String field){
        return propertyMap.get(field);
    }

    public EntityInfo(){}
    /**
     * With a null class or pool the constructor returns at once, leaving the maps empty and
     * classInfo, name and pool unset.
     */
    public EntityInfo(Class clz, IEntityInfoPool entityInfoPool){
        if ( clz == null || entityInfoPool == null)
            return;
        this.entityInfoPool = entityInfoPool;
        ClassInfoPool cpl = entityInfoPool.getClassInfoPool();
        this.classInfo = cpl.getClassInfo( clz, true );
        Entity eta=classInfo.getAnnotation(Entity.class);
        // An empty Entity name falls back to the simple class name, e.g. an unnamed SpecDataItem
        // becomes "SpecDataItem".
        if(eta!=null && eta.name().length()>0){
            this.name=eta.name();
        }else{
            this.name=clz.getSimpleName();
        }
        Collection<IMember>ms=classInfo.getProperties();
        // EntityProperty.getTypeInfo fills these out-parameters for each member with its mappedBy
        // name and its column name; both refs are reused across the loop.
        ObjectRef<String> mapByRef = new ObjectRef<String>();
        ObjectRef<String> columNameRef = new ObjectRef<String>();

        for(IMember m:ms){
            int type=EntityProperty.getTypeInfo(m, mapByRef, columNameRef);
            Class mdclz = m.getDeclaringClass();
            // inherited members only count when declared in a persistent superclass
            if ( mdclz != clz ) {
                // Forcing type 0 keeps such a member out of the column index and the relations,
                // and files it under bucket 0 only.
                if ( !mdclz.isAnnotationPresent( Entity.class ) &&
                        !mdclz.isAnnotationPresent( Embeddable.class ) &&
                        !mdclz.isAnnotationPresent( MappedSuperclass.class ) )
                    type=0;
            }

            EntityProperty ep=new EntityProperty( clz, m, type);

            EntityRelation r=null;

            if (type != 0)
                columnMap.put( columNameRef.getValue( ), ep);
            // Types at or above the relation threshold describe links to other entities and get an
            // EntityRelation.
            if(type>=EntityProperty.TYPE_ENTITY_RELATION_TYPE_BEGIN){
                r=new EntityRelation();
                r.setPtype( type );
                r.setFrom( clz );
                // For a collection or map, the target is the last of its item types, e.g. X for a
                // List<X>.
                if(ClassInfo.isCollectionOrMap(m.getType())){
                    r.setTo( m.getItemTypes()[m.getItemTypes().length - 1] );
                }else{
                    r.setTo( m.getType() );
                }
                r.setProperty( m );
                // For a mappedBy relation, the inverse member is the property of that name on the
                // target class; when it is missing, a message is printed and the inverse stays
                // null.
                if ( r.isMapBy() ) {
                    IMember im = cpl.getClassInfo( r.getTo() ).getProperty( mapByRef.getValue() );
                    if ( im == null ) System.out.println( "error, lack mapby relation: "+mapByRef.getValue() );
                    r.setInverseProperty( im );
                }
                // Relations are grouped by target class, with one list per class created on first
                // use.
                List<EntityRelation>trlist=classRelationMap.get(r.to);
                if(trlist==null)classRelationMap.put(r.to,trlist=new ArrayList<>());
                trlist.add( r );
                // Only relations enter this map, while propertyMap below gets every member,
                // persistent or not.
                propertyRelationMap.put(m.getName(),r);
            }
            propertyMap.put(m.getName(),ep);
            // index the property under every type bit it carries
            for(int bt:EntityProperty.typeIndex){
                int it=type&bt;
                // A bucket matches when all its bits are set in type: with a type of 5, entries 1,
                // 4 and 5 of the index match and 2 does not, while a type of 0 matches only the 0
                // entry.
                if((it==bt&&it!=0)||(type==0&&bt==0)){
                    List<EntityProperty>l=typePropertiesMap.get(bt);
                    if(l==null)typePropertiesMap.put(bt,l=new ArrayList<>());
                    l.add(ep);
                    // The relation is filed under the same buckets as its property, so
                    // getRelations(type) mirrors getProperties(type) for relation members.
                    if(type!=0&&r!=null) {
                        List<EntityRelation> rlist = typeRelationMap.get( bt );
                        if ( rlist == null )
                            typeRelationMap.put( bt, rlist = new ArrayList<>() );
                        rlist.add( r );
                    }
                }
            }
        }
        Table tb = classInfo.getAnnotation(Table.class);
        // Only the first UniqueConstraint is read, so any further constraints on the table are not
        // indexed.
        UniqueConstraint uc = tb != null && tb.uniqueConstraints().length > 0 ? tb.uniqueConstraints()[0] : null;
        if(uc!=null){
            uniqueConstraints=new EntityProperty[uc.columnNames().length];
            for(int i=0;i<uniqueConstraints.length;i++){
                // Each column name is resolved through columnMap, so a name with no persistent
                // property leaves a null slot.
                uniqueConstraints[i]=columnMap.get(uc.columnNames()[i]);
            }
        }
    }

    public Map<Integer, List<EntityRelation>> getUpdatableTypeRelationMap() {
        return typeRelationMap;
    }

    public Map<Integer, List<EntityRelation>> getTypeRelationMap() {
        return CollectionsUtils.unmodifiableNotNullMap(typeRelationMap);
    }

    public void setTypeRelationMap( Map<Integer, List<EntityRelation>> typeRelationMap ) {
        this.typeRelationMap = typeRelationMap;
    }

    /**
     * Returns the field's array itself, in the constraint's column order.
     */
    public IMember[] getUniqueConstraints() {
        return uniqueConstraints;
    }

    public Map<String, EntityProperty> getColumnMap() {
        return CollectionsUtils.unmodifiableNotNullMap(columnMap);
    }

    public void setColumnMap( Map<String, EntityProperty> columnMap ) {
        this.columnMap = columnMap;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public void setUniqueConstraints( EntityProperty[] uniqueConstraints ) {
        this.uniqueConstraints = uniqueConstraints;
    }

    public IEntityInfoPool getEntityInfoPool() {
        return entityInfoPool;
    }

    public void setEntityInfoPool( IEntityInfoPool entityInfoPool ) {
        this.entityInfoPool = entityInfoPool;
    }
}
