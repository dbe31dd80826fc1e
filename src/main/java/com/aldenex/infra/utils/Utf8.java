/*
 * Converts text to and from a form where each char holds one UTF-8 byte value (0 to 255), so text
 * can pass through byte-based steps such as ISO-8859-1 conversion; decode reverses encode.
 */
package com.aldenex.infra.utils;

public final class Utf8 {

	/**
	 * True when any char is above 0x7F, the only case where encode changes the text.
	 */
	public static boolean isRequireEncode(String text) {
		for (int i = 0, len = text.length(); i < len; ++i) {
			if (text.charAt(i) > 0x7F) {
				return true;
			}
		}
		return false;
	}
	
	public static String encode(String text) {
		
		StringBuilder buffer = new StringBuilder();
		
		char ch;
		for (int i = 0, len = text.length(); i < len; ++i) {
			ch = text.charAt(i);

			if (ch <= 0x7F) {
				buffer.append(ch);
			}
			else if (ch <= 0x7FF) {
				// Two-byte form 110xxxxx 10xxxxxx; for example, 0xE9 becomes 0xC3 then 0xA9.
				buffer.append((char) (((ch >> 6) & 0x1F) | 0xC0));
				buffer.append((char) ((ch & 0x3F) | 0x80));
			}
			else {
				// Every char from 0x800 up, surrogate halves included, takes the three-byte form.
				buffer.append((char) (((ch >> 12) & 0x0F) | 0xE0));
				buffer.append((char) (((ch >> 6) & 0x3F) | 0x80));
				buffer.append((char) ((ch & 0x3F) | 0x80));
			}
		}
		
		return buffer.toString();
	}

	
	
	public static String decode(String text) {
		
		StringBuilder buffer = new StringBuilder();
		
		char ch;
		for (int i = 0, len = text.length(); i < len; ++i) {
			ch = text.charAt(i);

			if (ch <= 0x7F) {
				buffer.append(ch);
			}
			else if ((ch & 0xE0) == 192) {
				// A 110xxxxx lead takes one more char, so 0xC3 0xA9 gives back 0xE9.
				ch = (char) ((ch & 0x1F) << 6);
				ch |= (text.charAt(++i) & 0x3F);
				buffer.append(ch);
			}
			else {
				// Any other lead above 0x7F is read as a three-byte start.
				ch = (char) ((ch & 0xF) << 12);
				ch |= (char) ((text.charAt(++i) & 0x3F) << 6);
				ch |= (text.charAt(++i) & 0x3F);
				buffer.append(ch);
			}
		}
		
		return buffer.toString();
	}
	
}
