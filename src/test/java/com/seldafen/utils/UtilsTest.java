/*
 * Unit tests of Utils that need no Android runtime, covering the digest, both address forms, the
 * port fallback, the MAC packing and the ID check.
 */
package com.seldafen.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void md5IsTheDigestOfTheUtf8Bytes() {
		assertArrayEquals(new byte[] {(byte) 0x90, 0x01, 0x50, (byte) 0x98, 0x3c, (byte) 0xd2, 0x4f, (byte) 0xb0,
				(byte) 0xd6, (byte) 0x96, 0x3f, 0x7d, 0x28, (byte) 0xe1, 0x7f, 0x72}, Utils.getMD5Sum("abc"));
	}

	@Test
	public void addressesAreDottedWithTheDhcpFirstOctetInTheLowByte() {
		assertEquals("192.168.0.17", Utils.convertAddress(0x1100a8c0));
		assertEquals("192.168.0.17", Utils.convertAddress(new byte[] {(byte) 192, (byte) 168, 0, 17}));
	}

	@Test
	public void portOutside1To65535FallsBackTo2048() {
		// 1 and 65535 are kept, while 0 and 65536, just outside the range, give 2048.
		assertEquals(1, Utils.checkPort(1));
		assertEquals(65535, Utils.checkPort(65535));
		assertEquals(2048, Utils.checkPort(0));
		assertEquals(2048, Utils.checkPort(65536));
	}

	@Test
	public void macAddressIsTheSixBytesAsALong() {
		assertEquals(0x001b21ff0a01L, Utils.convertMacAddress(new byte[] {0x00, 0x1b, 0x21, (byte) 0xff, 0x0a, 0x01}));
	}

	@Test
	public void idWithTheDelimiterOrALineBreakIsInvalid() {
		// A space is allowed, and only "|" or a line break makes an ID invalid.
		assertFalse(Utils.isIdInvalid("kim 2"));
		assertTrue(Utils.isIdInvalid("kim|2"));
		assertTrue(Utils.isIdInvalid("kim\n2"));
	}
}
