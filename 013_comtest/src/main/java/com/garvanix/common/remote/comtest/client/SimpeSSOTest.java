/*
 * Empty JUnit test class whose only test method does nothing.
 */
package com.garvanix.common.remote.comtest.client;

import org.junit.Test;

public class SimpeSSOTest {

    @Test
    public void testNothing()
    {
    }
}
