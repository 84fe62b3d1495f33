package com.garvanix.common.ejb.impl;

/**
 * Name-to-object registry used like a JNDI context, for example "java:comp/env/emf/<unit>".
 * Callers use rebind so that a repeated name replaces the earlier object.
 */
public interface ISimpleRegisterService {

    /**
     * 功能描述：按名字从上下文中寻找对象 @param name @return @see javax.naming.Context#lookup(java.lang.String)
     *
     */
    Object lookup(String name);

    void register(String name, Object obj);

    /**
     * 功能描述：重新绑定对象 @param name @param obj @see
     * javax.naming.Context#rebind(java.lang.String,
     * java.lang.Object)
     */
    void rebind(String name, Object obj);
}
