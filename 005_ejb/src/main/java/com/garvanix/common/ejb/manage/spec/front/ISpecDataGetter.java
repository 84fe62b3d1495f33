/*
 * Reads a named spec's items as a key-to-value map, optionally for a given language.
 */
package com.garvanix.common.ejb.manage.spec.front;

import java.util.Map;

public interface ISpecDataGetter {
    Map<String,Object> getSpecData(String specDataName, String lang);
    Map<String,Object> getSpecData(String specDataName);
}
