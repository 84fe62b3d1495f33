package com.garvanix.common.annotations.xml;

/**
 * INHERIT takes the setting from the enclosing level; REFRENCE and FULL set it directly.
 */
public enum ExportCompressType {
	REFRENCE, //enable the compress feature
	FULL,     //disable the compress feature
	INHERIT   //Inherit the ExportCompressType from upper level
}
