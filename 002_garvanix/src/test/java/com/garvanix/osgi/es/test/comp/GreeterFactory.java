package com.garvanix.osgi.es.test.comp;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.osgi.es.test.api.IGreeter;

import org.osgi.service.component.ComponentContext;

/**
 * A factory component: each instance greets with the word given to newInstance.
 */
@EasyService(componetfactory = true)
public class GreeterFactory implements IGreeter {
	String word;

	protected void activate(ComponentContext ctx) {
		// word comes from the properties given to newInstance. Without it, greet returns "null "
		// followed by the name.
		word = (String) ctx.getProperties().get("word");
	}

	public String greet(String who) {
		return word + " " + who;
	}
}
