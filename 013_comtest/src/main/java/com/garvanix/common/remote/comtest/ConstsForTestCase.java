package com.garvanix.common.remote.comtest;

public class ConstsForTestCase {


    public static int port = 8186;

    public static String host = "localhost";

}
