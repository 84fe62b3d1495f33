/*
 * JUnit tests that call a remote IDatatypeEchoService through a proxy from
 * EasyServiceClient.lookup at the configured host and port, and check that each value comes back
 * equal after one round trip. setUp runs before every test, making a fresh proxy and emptying the
 * cookie store of the default CookieManager, so cookies from an earlier test do not carry over.
 * Later tests cast the proxy to IRemoteProxy to read session ids, set read and connect timeouts
 * and make asynchronous calls. The session tests expect sessions to be kept per thread, dropped by
 * clearCurrentThreadSessions and passed on to threads started afterwards.
 */
package com.garvanix.common.remote.comtest.client;

import com.garvanix.common.reflect.ObjectRef;
import com.garvanix.common.remote.Callback;
import com.garvanix.common.remote.IRemoteProxy;
import com.garvanix.common.remote.Response;
import com.garvanix.common.remote.comtest.ConstsForTestCase;
import com.garvanix.common.remote.comtest.IDatatypeEchoService;
import com.garvanix.common.remote.core.CookieManager;
import com.garvanix.common.remote.ws.EasyServiceClient;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.CookieHandler;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class TestDataTypeEchoService {

    IDatatypeEchoService echoService;
    @Before
    public void setUp() throws Exception {
        echoService = (IDatatypeEchoService) EasyServiceClient.lookup( ConstsForTestCase.host,ConstsForTestCase.port, IDatatypeEchoService.class );
        // The cast assumes that the default handler, when one is installed, is this library's
        // CookieManager; when getDefault returns null, the clearing is skipped.
        CookieManager cm=(CookieManager) CookieHandler.getDefault();
        if(cm!=null)
        cm.getCookieStore().removeAll();
    }

    @After
    public void tearDown() throws Exception {

    }



    @Test
    public void testEchoByte() {
        // Boxed values are compared with equals, so a Byte holding 1 must come back as a Byte
        // equal to 1, not just as a number.
        assertEquals(new Byte((byte) 1), echoService.echoByte(new Byte((byte) 1)));

    }


    @Test
    public void testEchoCalendar() {
        Calendar c=Calendar.getInstance();
        // Calendar.equals compares the instant and the calendar settings, such as time zone and
        // leniency, so the round trip must keep all of them.
        assertEquals(c, echoService.echoCalendar(c));
    }

    @Test
    public void testEchoDouble() {
        // Double.equals compares exact bit patterns, so 1111110.81 must come back with no loss
        // from a text form.
        Double v=new Double(1111110.81);
        assertEquals(v,echoService.echoDouble(v));
    }

    @Test
    public void testEchoInteger() {
        Integer v=new Integer(12999);
        assertEquals(v,echoService.echoInteger(v));
    }

    @Test
    public void testEchoint() {
        int v=12999;
        assertEquals(v,echoService.echoint(v));
    }

    @Test
    public void testEchoLocale() {
        Locale v= Locale.getDefault();
        assertEquals(v,echoService.echoLocale(v));
    }

    @Test
    public void testEchoLong() {
        // 1299999999999 is larger than the int maximum of 2147483647, so a value cut to 32 bits
        // anywhere along the way would fail the check.
        Long v=new Long(1299999999999L);
        assertEquals(v,echoService.echoLong(v));
    }

    @Test
    public void testEchoilong() {
        long v=1299999999999L;
        assertEquals(v,echoService.echoilong(v));
    }

    @Test
    public void testEchoShort() {
        // 2389 fits in a short, so the test exercises the Short type and not range handling.
        Short v=new Short((short)2389);
        assertEquals(v,echoService.echoShort(v));
    }

    @Test
    public void testEchoshort() {
        short v=2389;
        assertEquals(v,echoService.echoshort(v));
    }

    @Test
    public void testEchoString() {
        String v="testEchoString hello";
        assertEquals(v,echoService.echoString(v));
    }

    @Test
    public void testEchobyte() {
        byte v=80;
        assertEquals(v,echoService.echobyte(v));
    }

    @Test
    public void testEchobytea() {
        // Arrays are compared item by item below, because assertEquals on two arrays would compare
        // references and fail even when the contents match.
        byte[] v=new byte[]{80,100,30};
        byte[] rtv=echoService.echobytea(v);
        assertEquals(v.length,rtv.length);
        for (int i=0; i<v.length;i++){
            assertEquals(v[i],rtv[i]);
        }
    }

    @Test
    public void testEchoStringArray(){
        // The Chinese entry checks that non-ASCII text keeps its characters through encoding on
        // both sides.
        String[] sa=new String[]{"good","bad","张三"};
        String[] rsa=echoService.echoArray( sa);
        assertEquals(sa.length,rsa.length);
        for (int i=0; i<sa.length;i++){
            assertEquals(sa[i],rsa[i]);
        }
    }


    @Test
    public void testEchodouble() {
        double v=1111110.81;
        // A delta of 0 requires the double to come back exactly equal.
        assertEquals(v,echoService.echodouble(v),0);
    }

    @Test
    public void testEchoFloat() {
        // new Float(double) rounds 1111110.81 to the nearest float, so the check is that this
        // rounded value survives unchanged.
        Float v=new Float(1111110.81);
        assertEquals(v,echoService.echoFloat(v));
    }

    @Test
    public void testEchofloat() {
        float v=1111110.8f;
        assertEquals(v,echoService.echofloat(v), 0);
    }

    @Test
    public void testList() {
        // List.equals compares elements in order, so the service must keep the order java, c, c++.
        List<String> l= Arrays.asList( new String[]{"java","c","c++"});
        assertEquals(l, echoService.echoList( l ));
    }

    @Test
    public void testMap(){
        // HashMap.equals ignores order and compares each key with its value, so only the three
        // pairs must match.
        Map<String,Integer> m=new HashMap<>();
        m.put("java",5);
        m.put("c",10);
        m.put("c++",3);
        assertEquals(m,echoService.echoMap(m));
    }

    @Test
    public void testSessionId()
    {
       // The proxy is expected to have no session id before its first call in this test, since
       // setUp emptied the cookie store.
       IRemoteProxy px=(IRemoteProxy)echoService;
       String sid= px.$getSessionId();
       assertNull(sid);

       // The first remote call is expected to create a session, after which the proxy reports its
       // id.
       echoService.echofloat( 10.0f);
       sid= px.$getSessionId();
       assertNotNull(sid);

       // A second call must reuse the same session, so the id read afterwards has to equal the
       // first.
       echoService.echoString("hello");

       assertEquals(sid, px.$getSessionId());
    }

    @Test
    public void testTwoThreadSessionId()
    {
        // Clearing this thread's sessions first makes the null check below independent of tests
        // that ran earlier on this thread.
        EasyServiceClient.clearCurrentThreadSessions();
        IRemoteProxy px=(IRemoteProxy)echoService;
        String sid= px.$getSessionId();
        assertNull(sid);
        // Both entries start as "" so that a thread that fails (its exception is only printed)
        // leaves ""; if both threads fail, the two "" values are equal and the final assertFalse
        // fails.
        final String sidrs[]={"",""};
        Thread t1=new Thread(){
            @Override
            public void run() {

                try {
                    // Each thread makes its own lookup and first call, so each is expected to get
                    // a session of its own.
                    IDatatypeEchoService es1=(IDatatypeEchoService) EasyServiceClient.lookup( ConstsForTestCase.host,ConstsForTestCase.port, IDatatypeEchoService.class );
                    es1.echoString("");
                    sidrs[0]=((IRemoteProxy)es1).$getSessionId();
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }
            }
        };
        Thread t2=new Thread(){
            @Override
            public void run() {

                try {
                    IDatatypeEchoService es2=(IDatatypeEchoService) EasyServiceClient.lookup( ConstsForTestCase.host,ConstsForTestCase.port, IDatatypeEchoService.class );
                    es2.echoString("");
                    sidrs[1]=((IRemoteProxy)es2).$getSessionId();
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }
            }
        };

        // Both threads run at the same time; join waits for both before their results are read.
        t1.start();
        t2.start();

        try {
            t1.join();
            t2.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Two threads that start without a session must end up with different session ids.
        assertFalse(sidrs[0].equals(sidrs[1]));

    }

    @Test
    public void testIheritableThreadSessionId()  throws Throwable
    {
        // The parent thread clears its sessions and then makes a call, so sid is a fresh session
        // that the child threads are expected to inherit.
        EasyServiceClient.clearCurrentThreadSessions();
        IDatatypeEchoService es=(IDatatypeEchoService) EasyServiceClient.lookup( ConstsForTestCase.host,ConstsForTestCase.port, IDatatypeEchoService.class );
        es.echoString("");
        String sid= ((IRemoteProxy)es).$getSessionId();
        assertNotNull(sid);
        // sidrs1 holds each child's id from its first call, and sidrs2 holds its id after that
        // child cleared its own sessions and called again.
        final String sidrs1[]={"",""};
        final String sidrs2[]={"",""};
        Thread t1=new Thread(){
            @Override
            public void run() {

                try {
                    IDatatypeEchoService es1=(IDatatypeEchoService) EasyServiceClient.lookup( ConstsForTestCase.host,ConstsForTestCase.port, IDatatypeEchoService.class );
                    es1.echoString("");
                    sidrs1[0]=((IRemoteProxy)es1).$getSessionId();
                    // Clearing inside a child drops only that child's view of the session, so the
                    // next call is expected to open a new session.
                    EasyServiceClient.clearCurrentThreadSessions();
                    es1.echoString("");
                    sidrs2[0]=((IRemoteProxy)es1).$getSessionId();
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }
            }
        };
        Thread t2=new Thread(){
            @Override
            public void run() {

                try {
                    IDatatypeEchoService es2=(IDatatypeEchoService) EasyServiceClient.lookup( ConstsForTestCase.host,ConstsForTestCase.port, IDatatypeEchoService.class );
                    es2.echoString("");
                    sidrs1[1]=((IRemoteProxy)es2).$getSessionId();
                    EasyServiceClient.clearCurrentThreadSessions();
                    es2.echoString("");
                    sidrs2[1]=((IRemoteProxy)es2).$getSessionId();
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }
            }
        };

        t1.start();
        t2.start();
        // The parent calls again while the children run; its session must not change because of
        // what the children do.
        es.echoString("");
        String sid1= ((IRemoteProxy)es).$getSessionId();
        try {
            t1.join();
            t2.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The first two checks expect each child's first call to use the parent's session; the
        // third expects the parent's id to be unchanged.
        assertEquals(sidrs1[0],sid);
        assertEquals(sidrs1[0],sidrs1[1]);
        assertEquals(sid,sid1);
        // After clearing, each child must hold a new session, different from the parent's and from
        // the other child's.
        assertFalse(sid.equals(sidrs2[0]));
        assertFalse(sid.equals(sidrs2[1]));
        assertFalse(sidrs2[0].equals(sidrs2[1]));
    }

    @Test
    public void testThreadSafe() throws Throwable {
        // The pool has one thread per processor and runs 1000 calls through the single shared
        // proxy, to check that concurrent use of one proxy works.
        ExecutorService executorService = Executors.newFixedThreadPool( Runtime.getRuntime().availableProcessors() );
        List<Future<Throwable>> futures = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            futures.add( executorService.submit( new Callable<Throwable>() {
                @Override
                public Throwable call() throws Exception {
                    // The task returns any Throwable instead of throwing it, so the loop below can
                    // rethrow the original error and not a wrapping ExecutionException.
                    try{
                        echoService.echoString("good");
                        return null;
                    }
                    catch(Throwable e){
                        return e;
                    }

                }
            } ) );
        }
        // get blocks until each task finishes; the first failure in submission order is rethrown
        // and ends the test.
        for(Future<Throwable> f:futures){
            Throwable t=f.get();
            if(t!=null)
                throw f.get();
        }
    }

    @Test
    public void testTimeout() throws Throwable{
        long stime= System.currentTimeMillis();
        ( (IRemoteProxy) echoService).$setReadTimeout( 1000 );
        try{
            // The server is asked to wait 3000 ms, which is longer than the 1000 ms read timeout,
            // so the read must give up first.
            echoService.echoWait( 3000,"timeout" );
            junit.framework.Assert.fail("expected read time out not happened.");
        }
        catch (UndeclaredThrowableException e){
            if(!( e.getUndeclaredThrowable() instanceof SocketTimeoutException ))
                throw e.getUndeclaredThrowable();
            // With a 1000 ms timeout, the elapsed time should be about 1000 ms plus overhead,
            // which is well under the 2000 ms bound; waiting the full 3000 ms would fail it.
            junit.framework.Assert.assertEquals("time < 2000",true,( System.currentTimeMillis()-stime )<2000);
            System.out.println("OK ,time < 2000, read timeout NOW!!!");
        }

        // unreachable address, used to provoke a connect timeout
        IDatatypeEchoService nouse=(IDatatypeEchoService) EasyServiceClient.lookup( ConstsForTestCase.unreachableHost,ConstsForTestCase.unreachablePort, IDatatypeEchoService.class );

        ( (IRemoteProxy) nouse).$setConnectTimeout( 1000 );
        // The start time is reset so that the 2000 ms bound measures only the connect attempt.
        stime= System.currentTimeMillis();
        try{
            nouse.echoVoid( "g" );
            junit.framework.Assert.fail("expected connect time out not happened.");
        }
        catch ( UndeclaredThrowableException e) {
            if( !(e.getUndeclaredThrowable() instanceof SocketTimeoutException ))
                throw e.getUndeclaredThrowable();
            junit.framework.Assert.assertEquals( "time < 2000",true,  ( System.currentTimeMillis()-stime)<2000 );
            System.out.println( "OK ,time < 2000,  connect timeout NOW!!!" );
        }
    }

    @Test
    public void testEchoException()
    {
        String msg="test exception";
        try{
            // A server-side exception is expected to come back as a RuntimeException that carries
            // the same message.
            echoService.echoException( msg );
            junit.framework.Assert.fail("echoException no expect Exception");
        }
        catch ( RuntimeException e )
        {
            assertEquals( msg,e.getMessage());
        }
    }

    @Test
    public void testAsynCall() throws Throwable{
        ( (IRemoteProxy)echoService ).$asynCall( null,"setVal",new Object[]{100} );

        // A null callback makes this a call with no result handler; the 2000 ms sleep gives the
        // server time to apply setVal(100).
        Thread.sleep( 2000 );
        // The check expects setVal to return the value stored by the earlier call, 100, while it
        // stores 0.
        assertEquals(100, echoService.setVal( 0 ));
        // The latch lets the test wait for the callback thread; await has no timeout, so the test
        // blocks if the callback is never invoked.
        CountDownLatch cd=new CountDownLatch( 1 );
        ObjectRef<String> resultRef=new ObjectRef<>(  );
        ( (IRemoteProxy)echoService ).$asynCall( new Callback<Response<String>>() {
            @Override
            public void invoke( Response<String> s ) {
                resultRef.setValue( s.getResult() );
                cd.countDown();
            }
        },"echoString",new Object[]{"good"} );
        // After await returns, the value set inside the callback is visible here, because
        // countDown happens after setValue.
        cd.await();
        assertEquals("good",resultRef.getValue());
    }

}
