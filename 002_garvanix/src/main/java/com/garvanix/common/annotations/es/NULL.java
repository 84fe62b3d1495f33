/*
 * Empty class used as the default beanFactory value in ESRef and EasyService.
 */
package com.garvanix.common.annotations.es;

public class NULL {
    
}
