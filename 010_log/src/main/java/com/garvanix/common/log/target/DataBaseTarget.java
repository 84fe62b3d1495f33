/*
 * Declares a class with no fields or methods of its own.
 */
package com.garvanix.common.log.target;

public class DataBaseTarget {
}
