/*
 * Checks an entity against a map of data, signalling failure with ValidateException.
 */
package com.garvanix.common.ejb.manage;

import java.util.Map;

public interface IEntityValidator {
	void validate(Object entity, Map<String, Object> data) throws ValidateException;
}
