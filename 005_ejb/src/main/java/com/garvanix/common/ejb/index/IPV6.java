/*
 * Holds an IPv6 address as an unsigned BigInteger so addresses can be compared and subtracted,
 * which the segment index needs to mirror range ends against the largest address.
 */
package com.garvanix.common.ejb.index;

import java.math.BigInteger;

public class IPV6 implements Comparable<IPV6> {

	BigInteger bigInteger;

	static BigInteger MAX_IPV6_INTEGER;

	static BigInteger MIN_IPV6_INTEGER;

	static {
		// Sixteen 0xff bytes read as unsigned give 2^128 - 1, the largest address; the empty array
		// with signum 0 gives zero.
		byte[] MAX_IPV6_INTEGER_BYTES = { (byte) 255, (byte) 255, (byte) 255,
				(byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255,
				(byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255,
				(byte) 255, (byte) 255, (byte) 255 };

		byte[] MIN_IPV6_INTEGER_BYTES = {};

		MAX_IPV6_INTEGER = new BigInteger(1, MAX_IPV6_INTEGER_BYTES);

		MIN_IPV6_INTEGER = new BigInteger(0, MIN_IPV6_INTEGER_BYTES);

	}

	public static IPV6 getMaxIPV6() {
		return new IPV6(MAX_IPV6_INTEGER);
	}

	public static IPV6 getMINIPV6() {
		return new IPV6(MIN_IPV6_INTEGER);
	}

	public IPV6(BigInteger bigInteger) {
		this.bigInteger = bigInteger;
	}

	public IPV6(String s) {
		this.bigInteger = convertStringToBigInt(s);
	}

	public IPV6 substract(IPV6 ipv6) {
		return new IPV6(this.bigInteger.subtract(ipv6.bigInteger));
	}

	public BigInteger getInteger() {
		return this.bigInteger;
	}

	public int compareTo(IPV6 arg0) {
		return this.bigInteger.compareTo(arg0.getInteger());
	}

	/**
	 * Left-pads a group to four hex digits by reversing, appending zeros and reversing back, so
	 * 155 becomes 0155 and then bytes 0x01 and 0x55.
	 */
	private String appendZero(String s) {
		if (s.trim().length() == 4) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.trim());
		sb = sb.reverse();
		int needZero = 4 - s.length();

		for (int i = 0; i < needZero; i++) {
			sb.append("0");
		}
		return sb.reverse().toString();
	}

	/**
	 * Parses colon-separated hex groups into 16 bytes, counting the non-empty groups first so the
	 * empty segment left by :: can skip the missing zero bytes.
	 */
	private BigInteger convertStringToBigInt(String s) {
		String[] ip = s.split(":");
		int groups = 0;
		for (String seg : ip) {
			if (seg.trim().length() > 0)
				groups++;
		}

		byte[] ipByte = new byte[16];
		int i = 0;
		for (String seg : ip) {
			if (seg.trim().length() == 0) {
				// "::" stands for the zero groups left out
				i += 2 * (8 - groups);
				// Setting groups to 8 makes any later empty segment skip nothing; ::1 splits into
				// two empty strings and 1, so 14 bytes are skipped once.
				groups = 8;
				continue;
			}
			seg = appendZero(seg);
			String s1 = seg.substring(0, 2);
			String s2 = seg.substring(2, 4);
			ipByte[i] = (byte) Integer.parseInt(s1, 16);
			ipByte[i + 1] = (byte) Integer.parseInt(s2, 16);
			i += 2;
		}
		return new BigInteger(1, ipByte);
	}

	public static void main(String[] args) {
		System.out.println(MAX_IPV6_INTEGER);
		System.out.println(MIN_IPV6_INTEGER);
	}

}
