/*
 * Greeter registered with the property lang=fr, which the inherited reference in BaseCounter
 * selects by its target filter.
 */
package com.garvanix.osgi.es.test.comp;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.osgi.es.test.api.IGreeter;

@EasyService(properties = @Property(name = "lang", value = "fr"))
public class FrGreeter implements IGreeter {
	public String greet(String who) {
		return "bonjour " + who;
	}
}
