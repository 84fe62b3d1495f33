package com.garvanix.common.security;

/**
 * A provider of access-control decisions that depend on the data at hand (such as the current user's query filter
 * of an entity class); its sub-interfaces say what it decides.
 */
public interface IDynamicAccessControlProvider {
}
