/*
 * Lets code read and replace the array of delegate objects that a proxy instance holds.
 */
package com.garvanix.common.reflect;

public interface IMyProxy {
    Object[] get$Delegates();
    void set$Delegates(Object[] delegates);
}
