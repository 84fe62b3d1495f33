/*
 * Plain mutable holder for three strings: a field, its type and a converter.
 */
package com.garvanix.common.ejb.impl;

public class ConverterMappingInfo {

    public String field;
    public String type;
    public String converter;
}
