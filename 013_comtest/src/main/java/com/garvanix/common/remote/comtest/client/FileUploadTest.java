/*
 * Static timer: reset records the start time and cost prints whole seconds elapsed since then.
 */
package com.garvanix.common.remote.comtest.client;

import org.junit.Test;

public class FileUploadTest {

    static long start;

    public static void reset() {
        start = System.currentTimeMillis();
    }

    public static void cost() {
        // Integer division cuts off the fraction, so 1999 ms elapsed prints "cost 1 s".
        System.out.println("cost " + (System.currentTimeMillis() - start) / 1000 + " s");

    }

    @Test
    public void testNothing()
    {
    }

}
