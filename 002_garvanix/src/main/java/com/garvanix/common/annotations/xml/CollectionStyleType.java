package com.garvanix.common.annotations.xml;

/**
 * INHERIT takes the style from the enclosing level; FLAT and EMBED set it directly.
 */
public enum CollectionStyleType {
	FLAT,    //The list object will be  unwrapped from obj field  and container attribute will be ignored
	EMBED,   // The list object will be wrapped by container attribute
	INHERIT,      //Inherit the CollectionStyleType from upper level
}
