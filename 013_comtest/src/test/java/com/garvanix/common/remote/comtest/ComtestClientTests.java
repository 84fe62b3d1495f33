package com.garvanix.common.remote.comtest;

import com.garvanix.common.remote.comtest.client.FileUploadTest;
import com.garvanix.common.remote.comtest.client.SimpeSSOTest;
import com.garvanix.common.remote.comtest.client.TestDataTypeEchoService;
import com.garvanix.common.remote.comtest.client.TestDataTypeEchoServiceForJacson;
import com.garvanix.common.remote.comtest.client.TestDataTypeEchoServiceForRest;
import com.garvanix.common.remote.comtest.client.TestSaabale;
import com.garvanix.common.remote.comtest.client.TestServletImp;
import com.garvanix.common.remote.comtest.client.TestSimpleTarget;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The client test classes of the first commit, against the services served by {@link ComtestServer}.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ TestDataTypeEchoService.class, TestDataTypeEchoServiceForRest.class,
		TestDataTypeEchoServiceForJacson.class, TestSaabale.class, TestSimpleTarget.class, TestServletImp.class,
		FileUploadTest.class, SimpeSSOTest.class })
public class ComtestClientTests {

	@BeforeClass
	public static void startServer() throws Exception {
		ComtestServer.start();
	}
}
