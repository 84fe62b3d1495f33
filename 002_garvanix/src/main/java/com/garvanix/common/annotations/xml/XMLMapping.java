package com.garvanix.common.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes how a class, a property or a parameter is written to and read from XML.
 */
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface XMLMapping {
	/** the tag of the property, or of the wrapper of a collection */
	String tag() default "";
	/** the tag of each item of a collection or map */
	String childTag() default "";
	/** the item property (or MapEntry property) holding the map key */
	String keyTag() default "";
	/** the MapEntry property holding the map value */
	String valueTag() default "";
	/** item types; for maps {MapEntry.class, keyType, valueType}, for collections the last one is the item type */
	Class[] itemTypes() default {};
	CollectionStyleType collectionStyle() default CollectionStyleType.INHERIT;
	FieldStyleType fieldStyle() default FieldStyleType.INHERIT;
	ExportCompressType exportCompressType() default ExportCompressType.INHERIT;
	/** the attribute carrying the value of each simple item of a collection; "" means the element text */
	String childSimpleObjValueAttr() default "";
	/** the export order of the properties */
	String[] orderedProperties() default {};
}
