/*
 * Static helpers shared by the screens and the network code: hashing, preference parsing, toasts,
 * ID checks, and address and port formatting.
 */
package com.seldafen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
	// 16-byte MD5 of the UTF-8 bytes of text
	public static byte[] getMD5Sum(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// A string preference read as an int; the default when it is missing or not a number
	public static int getIntFromPrefs(SharedPreferences prefs, String key, String defaultValue) {
		try {
			// Only the text is parsed, with no range check: "51" gives 51 and "big" gives the
			// default. defaultValue itself must be numeric, or the catch throws.
			return Integer.parseInt(prefs.getString(key, defaultValue));
		}
		catch (NumberFormatException e) {
			return Integer.parseInt(defaultValue);
		}
	}

	public static void toastShort(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	// An ID holding the message delimiter or a line break would break "<ID>|<answer>|\n"
	public static boolean isIdInvalid(String id) {
		return id.contains("|") || id.contains("\n") || id.contains("\r");
	}

	// DhcpInfo address: the first octet is in the low byte
	public static String convertAddress(int address) {
		return (address & 0xff) + "." + ((address >> 8) & 0xff) + "."
				+ ((address >> 16) & 0xff) + "." + ((address >> 24) & 0xff);
	}

	public static String convertAddress(byte[] address) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < address.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			// The & 0xff turns a signed byte such as -64 back into 192. An empty array gives an
			// empty string.
			sb.append(address[i] & 0xff);
		}

		return sb.toString();
	}

	// The port when it is valid, else the default 2048
	public static int checkPort(int port) {
		return ((port < 1) || (port > 65535)) ? 2048 : port;
	}

	public static long convertMacAddress(byte[] mac) {
		long value = 0;

		for (byte b : mac) {
			// The first byte ends up most significant. Six bytes fill the low 48 bits, and beyond
			// eight bytes the earliest ones are shifted out.
			value = (value << 8) | (b & 0xff);
		}

		return value;
	}
}
