package com.garvanix.common.remote.comtest.server;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Complex argument and result types over the bindings: maps, map subclasses, lists of maps, untyped members.
 */
public interface ICustomerComplexService {

	List<Map> getListMap();

	MyMap getMyMap();

	boolean testException(boolean e) throws IOException;

	Object testMyMap();

	MyEmbedUnknownObject testMyEmbedUnknownObject();

	Map<String, String> testHashMapInput(Map<String, String> map);
}
