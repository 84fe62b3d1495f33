/*
 * Service interface the greeter test components publish and Counter consumes.
 */
package com.garvanix.osgi.es.test.api;

public interface IGreeter {
	String greet(String who);
}
