package com.aldenex.infra.utils;

import java.io.UnsupportedEncodingException;

/**
 * This utility class is responsible for encoding or decoding the
 * quoted-printable text.
 */
public class QuotedPrintable {

	/**
	 * The HT char
	 */
	private static byte HT = 0x09;
	/**
	 * The LF char
	 */
	private static byte LF = 0x0A;
	/**
	 * The CR char
	 */
	private static byte CR = 0x0D;

	/////////////////////////////////////////////////////////////////////////////
	/**
	 * Decodes a given buffer. To avoid allocation of a new buffer, this decode
	 * method operates directly on the buffer and returns the effective length of
	 * the result. The text is decoded within the same buffer.
	 * 
	 * @param qp
	 *            The buffer to decode
	 * @return The effective length of the buffer
	 */
	public static int decode(byte[] qp) {

		// Decoding works in place: retlen never exceeds i, so each write lands on a byte that has
		// already been read.
		int qplen = qp.length;
		int retlen = 0;

		// Qp iterator
		for (int i = 0; i < qplen; i++) {

			// An escape needs two more bytes. An '=' in the last two positions falls through and
			// is kept as a literal, because '=' is in the printable range.
			if (qp[i] == '=' && qplen - i > 2) {

				// "=\r\n" is a soft line break, and all three bytes are dropped.
				if (qp[i + 1] == CR && qp[i + 2] == LF) {
					i += 2;
					continue;
				} else if (isHexDigit(qp[i + 1]) && isHexDigit(qp[i + 2])) {
					// For example, "=3D" gives 3 * 16 + 13 = 61, which is '='.
					qp[retlen++] = (byte) ((getHexValue(qp[i + 1]) * 16) + (getHexValue(qp[i + 2])));
					i += 2;
					continue;
				}
			}

			// All other bytes are dropped, including 0x80-0xFF: Java bytes are signed, so those
			// values are negative and fail the range test.
			if (qp[i] >= 0x20 && qp[i] <= 0x7f || qp[i] == HT || qp[i] == CR || qp[i] == LF) {
				qp[retlen++] = qp[i];
			}
		}
		return retlen;
	}
	
	
	
	/**
	 * Decodes qouted printable string.
	 * @param value String to decode
	 * @return Decoded string
	 */
	public static String decode(String value) {

		char ch, u;

		StringBuilder buffer = new StringBuilder();

		for (int n = 0, len = value.length(); n < len;) {

			ch = value.charAt(n++);

			if (ch == '=') {

				// An '=' with fewer than two characters after it throws
				// StringIndexOutOfBoundsException.
				u = value.charAt(n++);
				// A soft line break "=\r\n" joins two lines, and all three characters are dropped.
				if (u == '\r' && n < len && value.charAt(n) == '\n') {
					n++;
					continue;
				}
				// Unlike the byte decoder, this accepts lowercase hex too. For example, "=4a"
				// gives 4 * 16 + 10 = 74.
				if (u >= '0' && u <= '9') {
					ch = (char) (u - '0');
				} else if (u >= 'A' && u <= 'F') {
					ch = (char) (u - 'A' + 10);
				} else if (u >= 'a' && u <= 'f') {
					ch = (char) (u - 'a' + 10);
				} else {
					// A non-hex character after '=' ends decoding, and only the text decoded so
					// far is returned.
					return buffer.toString();
				}

				u = value.charAt(n++);
				if (u >= '0' && u <= '9') {
					ch = (char) ((ch << 4) + (char) (u - '0'));
				} else if (u >= 'A' && u <= 'F') {
					ch = (char) ((ch << 4) + (char) (u - 'A' + 10));
				} else if (u >= 'a' && u <= 'f') {
					ch = (char) ((ch << 4) + (char) (u - 'a' + 10));
				} else {
					return buffer.toString();
				}
			} 

			buffer.append(ch);
		}

		return buffer.toString();
	}

	/////////////////////////////////////////////////////////////////////////////
	/**
	 * Checks if a byte is a hex character.
	 * 
	 * @param b
	 *            The byte to check
	 * @return True if the byte represents a hex character, False otherwice.
	 */
	private static boolean isHexDigit(byte b) {
		return b >= '0' && b <= '9' || b >= 'A' && b <= 'F';
	}

	/////////////////////////////////////////////////////////////////////////////
	/**
	 * Return the integer value for a digit in hexdecimal value. 0-9, a-f and A-F
	 * are vaild input.
	 * 
	 * @param b
	 *            The byte to check its value.
	 * @return The value of this byte as an integer
	 */
	private static byte getHexValue(byte b) {
		return (byte) Character.digit((char) b, 16);
	}

	////////////////////////////////////////////////////////////////////////////////
	public static String decode(byte qp[], String enc) {

		// The caller's array is overwritten with the decoded bytes.
		int len = decode(qp);
		String s;
		try {
			s = new String(qp, 0, len, enc);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding name falls back to the platform default charset.
			s = new String(qp, 0, len);
		}
		return s;
	}

	
	
	
	/**
	 * Check if string require encoding to Quoted-Printable.
	 * @param value String to check
	 * @return true/false answer
	 */
	public static boolean isRequireEncode(String value) {
		for (int i = 0, len = value.length(); i < len; ++i) {
			char ch = value.charAt(i);
			// Space (32), control characters and anything above '~' need encoding. '=' alone does
			// not.
			if (ch < 33 || ch > 126) 
				return true;
		}
		return false;
	}
	
	
	
	/**
	 * Convert string to Quoted-Printable format.
	 * @param value String to encode
	 * @return Encoded string
	 */
	public static String encode(String value) {
		try {
			byte[] v = value.getBytes("ISO-8859-1"); // one byte for each char, as Utf8.encode gives
			char ch;
	
			StringBuilder buffer = new StringBuilder();
	
			for (int n = 0, len = value.length(); n < len;) {
				ch = (char) (v[n++] & 0xFF);
				// '=' is always escaped so that a decoder never reads a literal '=' as the start
				// of an escape.
				if (ch == '=' || (ch < 33 || ch > 126)) {
					buffer.append('=').append(String.format("%02X", (int) ch));
					continue;
				}
				buffer.append(ch);
			}
			
			return buffer.toString();
		}
		catch (UnsupportedEncodingException e) {
			// Returns null, not an exception, when the "ISO-8859-1" charset is unavailable.
			return null;
		}
	}

}
