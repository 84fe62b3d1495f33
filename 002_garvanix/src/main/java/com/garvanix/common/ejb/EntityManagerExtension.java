package com.garvanix.common.ejb;

import java.util.Collection;

/**
 * What the JPA provider knows beyond javax.persistence.
 */
public interface EntityManagerExtension {

	/**
	 * @return false for a lazy collection of an entity that has not been read from the database yet
	 */
	boolean isInstantiated(Collection c);
}
