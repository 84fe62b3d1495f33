/*
 * JUnit test that reads a JSON-RPC style request string into a JSONRequest with EJsonReader and
 * checks that id, method and first parameter come through.
 */
package com.garvanix.common.remote.core.test;

import com.garvanix.common.remote.core.json.JSONRequest;
import com.garvanix.ejson.EJsonReader;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestJsonBinding {

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }
    @Test
    public void testJSonRequest(){
        // The keys are unquoted and an extra _i_ key is present, so the test depends on the reader
        // accepting this loose syntax.
        String reqstr = "{_i_:0,id : \"2_id\",method : \"sayHello\",params : [\"zhang\"]}";
        EJsonReader r=new EJsonReader(reqstr);
        JSONRequest jr=(JSONRequest) r.read(JSONRequest.class);
        Assert.assertEquals(jr.getId(), "2_id");
        Assert.assertEquals(jr.getMethod(), "sayHello");
        Assert.assertEquals(jr.getParams()[0],"zhang");
    }

}
