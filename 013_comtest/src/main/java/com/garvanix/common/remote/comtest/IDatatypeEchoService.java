/*
 * Remote interface whose methods send back their argument, covering primitives, boxed types, byte
 * and string arrays, strings, Locale, Calendar, lists and maps, plus calls for an exception, a
 * delay and a stored value.
 */
package com.garvanix.common.remote.comtest;

import com.garvanix.common.annotations.es.ParamList;
import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.xml.MapEntry;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 测试常用数据类型支持情况
 */
public interface IDatatypeEchoService {

    byte echobyte(byte v);

    Byte echoByte(Byte v);

    public  short echoshort(short v);

    public  Short echoShort(Short v);

    public  int echoint(int v);

    public  Integer echoInteger(Integer v);

    public  long echoilong(long v);

    public  Long echoLong(Long v);

    public  float echofloat(float v);

    public  Float echoFloat(Float v);

    public  double echodouble(double v);

    public  Double echoDouble(Double v);

    public  byte[] echobytea(byte[] v);

    public  String echoString(String v);

    public  Locale echoLocale(Locale v);

    public  Calendar echoCalendar(Calendar v);

    /**
     * ParamList names the two parameters a and b, the same names the plain HTTP test puts in the
     * query string when it calls minus.
     */
    @ParamList({"a","b"})
    public  int  minus(int a,int b);

    public void echoException(String msg);
    public void  echoVoid(String msg);
    public String[] echoArray(String[] arr);
    public List<String> echoList(List<String> list);
    /**
     * The result and the argument carry the same XMLMapping: tags language, rank and item, with
     * item types MapEntry, String and Integer.
     */
    public @XMLMapping( keyTag = "language", valueTag = "rank", childTag = "item", itemTypes = {MapEntry.class, String.class, Integer.class} )     Map<String,Integer> echoMap(  @XMLMapping( keyTag = "language", valueTag = "rank", childTag = "item", itemTypes = {MapEntry.class, String.class, Integer.class} ) Map<String,Integer> langs);

    /**
     * The timeout test calls this with 3000 while the proxy's read timeout is 1000 ms.
     */
    public String echoWait(long waitMillis,String r);

    public int setVal(int v);

}
