package com.garvanix.common.annotations.es;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * To declare a property of a bean defined by EasyService.
 *
 */

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)

public @interface Property {
    // The constants share names with java.lang types, but as fields they do not shadow the String
    // type used by name() and value().
    public enum Type{
        String,Long,Double,Float,Integer,Byte,Char,Boolean,Short
    }
    /*
     * A name of a property.
     */
    String name();
    
    /*
     * It specifies the value type of the property.
     */
    Type type() default Type.String;
    
    /**
     * The value of the property.
     */
    String value(); 
}
