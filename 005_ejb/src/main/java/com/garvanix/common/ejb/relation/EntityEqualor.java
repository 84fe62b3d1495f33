/*
 * Compares entity objects for EqualUtil by their simple id. weakEquals requires only the same
 * class and equal ids, while equals also requires the first version property to match.
 * createEnityEqualUtil builds an EqualUtil with this comparator registered under the Entity
 * annotation type, reading property metadata from the given pool.
 */
package com.garvanix.common.ejb.relation;

import com.garvanix.common.util.EqualUtil;
import com.garvanix.common.util.Equalor;

import java.util.List;

import javax.persistence.Entity;

public class EntityEqualor implements Equalor {

    protected EntityInfoPool pool;

    public static EqualUtil createEnityEqualUtil(EntityInfoPool pool){
        EqualUtil equalUtil = new EqualUtil();
        equalUtil.register( Entity.class, new EntityEqualor(pool));
        return equalUtil;
    }

    public EntityEqualor(EntityInfoPool pool){
        this.pool=pool;
    }

    @Override
    public boolean weakEquals( Object a, Object b ) {
        // Two nulls are equal and one null against an object is not, since the inner test decides
        // both cases.
        if(a==null||b==null)
            if( b==a)
                return true;
        else
            return false;
        if(a==b) return true;
        if ( a.getClass() != b.getClass() ) return false;
        EntityInfo ei = pool.getEntityInfo(a.getClass());
        EntityProperty ep = ei.getSimpleIdProperty();
        if (ep!=null ) {
            try {
                // The ids are compared with the default EqualUtil; if reading them throws, the
                // trace is printed and the objects' own equals decides.
                return EqualUtil.getDefault().equals( ep.getValue(a), ep.getValue(b));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return a.equals(b);
    }

    @Override
    public boolean equals( Object a, Object b ) {
        EntityInfo ei = pool.getEntityInfo(a.getClass());
        EntityProperty ep = ei.getSimpleIdProperty();
        if (ep!=null ) {
            try {
                boolean idb = EqualUtil.getDefault().equals(ep.getValue(a), ep.getValue(b));
                if (!idb) return false;
                else {
                    // Example: two copies of the row with id 7, at versions 3 and 4, are weakly
                    // equal but not equal here; an entity without a version property is equal on
                    // its id alone.
                    List<EntityProperty> vps = ei.getProperties(EntityProperty.TYPE_VERSION);
                    if (vps == null || vps.isEmpty()) return true;
                    EntityProperty vp = vps.get(0);
                    return EqualUtil.getDefault().equals(vp.getValue(a), vp.getValue(b));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return a.equals(b);
    }
}
