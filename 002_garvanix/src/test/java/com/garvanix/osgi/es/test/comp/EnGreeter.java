/*
 * Greeter registered with the property lang=en, which the static reference in BaseCounter selects
 * by its target filter.
 */
package com.garvanix.osgi.es.test.comp;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.osgi.es.test.api.IGreeter;

@EasyService(properties = @Property(name = "lang", value = "en"))
public class EnGreeter implements IGreeter {
	public String greet(String who) {
		return "hello " + who;
	}
}
