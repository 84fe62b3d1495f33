/*
 * Server implementation of IDatatypeEchoService in which most methods return their argument
 * unchanged, so any difference a client sees comes from the transport. minus computes a-b, and
 * echoException always throws a RuntimeException that carries the message. echoVoid does nothing,
 * echoWait sleeps before echoing, and setVal swaps a stored int.
 */
package com.garvanix.common.remote.comtest.server;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.ParamList;
import com.garvanix.common.remote.comtest.IDatatypeEchoService;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@EasyService
public class DatatypeEchoServiceImp implements IDatatypeEchoService  
{

	@Override
	public Byte echoByte(Byte v) 
	{
		return v;
	}

	@Override
	public Calendar echoCalendar(Calendar v) 
	{
		return v;
	}

	@Override
	public Double echoDouble(Double v) 
	{
		return v;
	}

	@Override
	public Float echoFloat(Float v) 
	{
		return v;
	}

	@Override
	public Integer echoInteger(Integer v) 
	{
		return v;
	}

	@Override
	public Locale echoLocale(Locale v)
	{
		return v;
	}

	@Override
	public Long echoLong(Long v) 
	{
		return v;
	}

	@Override
	public Short echoShort(Short v) 
	{
		return v;
	}

	@Override
	public String echoString(String v) 
	{
		return v;
	}

	@Override
	public byte echobyte(byte v)
	{
		return v;
	}

	@Override
	public byte[] echobytea(byte[] v) 
	{
		return v;
	}

	@Override
	public double echodouble(double v) 
	{
		return v;
	}

	@Override
	public float echofloat(float v) 
	{
		return v;
	}

	@Override
	public long echoilong(long v) 
	{
		return v;
	}

	@Override
	public int echoint(int v)
	{
		return v;
	}

	@Override
	public short echoshort(short v) 
	{
		return v;
	}

	@Override
	@ParamList({"a","b"})
	public int minus(int a, int b) 
	{
		// int subtraction wraps on overflow; for example, Integer.MIN_VALUE minus 1 gives
		// Integer.MAX_VALUE.
		return a-b;
	}

	@Override
	public String[] echoArray(String[] input) 
	{
		return input;
	}

	@Override
	public void echoException(String msg) 
	{
		throw new RuntimeException(msg);
	}

	@Override
	public List echoList(List list) 
	{
		return list;
	}

	@Override
	public Map<String, Integer> echoMap(Map<String,Integer> map) 
	{
		return map;
	}

	@Override
	public void echoVoid(String msg) 
	{
	}

	@Override
	public String echoWait(long waitTime, String msg) 
	{
		try {
			// Blocks the handling thread for waitTime milliseconds; a negative value makes sleep
			// throw IllegalArgumentException.
			Thread.sleep(waitTime);
		} catch (InterruptedException e) {
			// On an interrupt, the stack trace is printed and msg is still returned, early.
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Per-instance state with no synchronization; whether calls share it depends on how instances
	 * of the service are created.
	 */
	int val=0;

	// Stores the new value and returns the previous one
	@Override
	public int setVal(int i) 
	{
		// Example: with val at 0, setVal(5) returns 0, and a following setVal(7) returns 5.
		int old=val;
		val=i;
		return old;
	}
}
