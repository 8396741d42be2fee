/*
 * Turns a string into a keyed, optionally expiring token and back. encode builds a payload of a
 * ten-digit expiry, a 16-hex MD5 check and the data. It encrypts that with an RC4-style cipher
 * keyed from the key's digests and a random four-character prefix, then Base64-encodes it behind
 * the prefix. decode rebuilds the same cipher key from that prefix and checks expiry and the MD5
 * check. Any exception in encode or decode yields an empty string.
 */
package com.alvelix.lke.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class CryptoUtil {
	
	/**
	 * Clamps instead of throwing. A negative length takes characters before start, so ("abcdef",
	 * 4, -2) gives "cd". A negative start shortens the length from index 0, so ("abcdef", -2, 5)
	 * gives "abc".
	 */
	private static String safeSubstring(String str, int start, int length) {
		int realStart = start;
		int realLength = length;
		
		if(realStart >= 0) {
			if(realLength < 0) {
				realLength *= -1;
				realStart = realStart - realLength;
				if(realStart < 0) {
					realStart = 0;
					realLength = start;
				}
			}
			if (realStart > str.length()) {
				return "";
			}
		} else {
			if (realLength < 0) {
				return "";
			}
			realLength = realLength + realStart;
			realStart = 0;
			if (realLength <= 0) {
				return "";
			}
		}
		return str.substring(realStart, realStart + ((str.length() - realStart < realLength) ? (str.length() - realStart) : realLength));
	}

	private static String substringFrom(String str, int start) {
		return safeSubstring(str, start, str.length());
	}

	/**
	 * RC4-style key scheduling fills the box with 0..c-1, then swaps each slot with one picked by
	 * a running sum of box and key bytes, with the key repeating cyclically.
	 */
	private static byte[] initRc4Box(byte[] cKey, int c) {
		int i,j = 0, r;
		byte[] a;
		byte t;
		
		a = new byte[c];
		for(i=0;i<c;i++) {
			a[i] = (byte) i;
		}
		
		for(i=0;i<c;i++) {
			r = (a[i] + 256) % 256;
			j = (j + r + cKey[i % cKey.length]) % c;
			t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
		
		return a;
	}

	private static String randomAlphaNum(int c) {
		char[] alphanum = {'a','b','c','d','e','f','g','h','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z',
				'0','1','2','3','4','5','6','7','8','9'};
		int len = alphanum.length;
		String result = "";
		SecureRandom r = new SecureRandom();
		for(int i=0;i<c;i++) {
			result = result + alphanum[Math.abs(r.nextInt(len))];
		}
		
		return result;
	}

	public static String encode(String data, String key, int expire, boolean format) {
		String result = "";
		
		try {
			if(data == null || key == null) {
				return "";
			}
			
			// keyC seeds the cipher key and keyB salts the integrity check; both are hashed from
			// the two halves of the key's MD5 hex.
			String md5Key = md5Hex(key);
			String keyC = md5Hex( safeSubstring(md5Key, 0, 16));
			String keyB = md5Hex( safeSubstring(md5Key, 16, 16));
			// The random prefix gives each call a different cipher key, so equal inputs give
			// different tokens; it stays readable at the front for decode to reuse.
			String prefix = randomAlphaNum(4);
			String cryptKey = keyC + md5Hex(keyC + prefix);
			
			String timeStr = "0000000000";
			// Expiry is an absolute Unix time in seconds, e.g. expire 3600 at 1700000000 gives
			// "1700003600"; ten zeros mean no expiry.
			if(expire > 0) {
				timeStr = "" + (expire + (int)(System.currentTimeMillis() / 1000));
			}
			
			String tempData = timeStr + safeSubstring(md5Hex(data + keyB), 0, 16) + data;
			byte[] rc = rc4Crypt(tempData.getBytes("UTF-8"), cryptKey);
			
			if(format) {
				result = swapSymbols(prefix + Base64Util.encode(rc), true);
			}else {
				result = prefix + Base64Util.encode(rc);
			}
			return result;
		}catch(Exception ex) {
			return result;
		}
	}

	public static String decode(String data, String key, boolean format) {
		String result = "";
		
		try {
			if(data == null || key == null) {
				return "";
			}
			
			String temp = data;
			if(format) {
				temp = swapSymbols(data, false);
			}
			
			String md5Key = md5Hex(key);
			String keyC = md5Hex( safeSubstring(md5Key, 0, 16));
			String keyB = md5Hex( safeSubstring(md5Key, 16, 16));
			String cryptKey = keyC + md5Hex(keyC + safeSubstring(temp, 0, 4));
			
			byte[] bc = Base64Util.decode(substringFrom(temp, 4));
			String dec = new String(rc4Crypt(bc, cryptKey));
			String timeStr = safeSubstring(dec, 0, 10);
			
			int timestamp = 0;
			if(timeStr == "0" || timeStr == "0000000000" || timeStr.trim().length() != 10) {
				timestamp = 0;
			}else {
				try {
					timestamp = Integer.parseInt(timeStr);
				}catch(Exception ex) {
					return "";
				}
			}
			
			// A zero timestamp means no expiry check; a positive one already in the past rejects
			// the token.
			if(timestamp > 0 && timestamp < (int)(System.currentTimeMillis() / 1000)) {
				return "";
			}
			
			// Characters 10 to 25 hold the check. If it fails, the retries below append one and
			// then two '=' to restore Base64 padding that may have been stripped. A mismatch on
			// all three tries yields an empty string.
			if(safeSubstring(dec, 10, 16).equals(safeSubstring(md5Hex(substringFrom(dec, 26) + keyB), 0, 16))) {
				return substringFrom(dec, 26);
			}else {
				bc = Base64Util.decode(substringFrom(temp + "=", 4));
				dec = new String(rc4Crypt(bc, cryptKey));
				if(safeSubstring(dec, 10, 16).equals(safeSubstring(md5Hex(substringFrom(dec, 26) + keyB), 0, 16))) {
					return substringFrom(dec, 26);
				}else {
					bc = Base64Util.decode(substringFrom(temp + "==", 4));
					dec = new String(rc4Crypt(bc, cryptKey));
					if(safeSubstring(dec, 10, 16).equals(safeSubstring(md5Hex(substringFrom(dec, 26) + keyB), 0, 16))) {
						return substringFrom(dec, 26);
					}else {
						return "";
					}
				}
			}
		}catch(Exception ex) {
			return result;
		}
	}

	/**
	 * XOR with the keystream is symmetric, so this same call encrypts and decrypts; the key box is
	 * rebuilt on every call.
	 */
	private static byte[] rc4Crypt(byte[] cData, String cKey) {
		byte[] s;
		int j = 0, x;
		byte[] bdata;
		byte t;
		int r;
		
		if(cData == null || cKey == null) {
			return null;
		}
		
		bdata = new byte[cData.length];
		s = initRc4Box(cKey.getBytes(), 256);
		for(int i=0,y=0;i<cData.length;i++) {
			y ++;
			y = y % s.length;
			r = (s[y] + 256) % 256;
			j = (j + r) % s.length;
			t = s[y];
			s[y] = s[j];
			s[j] = t;
			x = (toUnsigned(s[y]) + toUnsigned(s[j])) % s.length;
			bdata[i] = (byte) (cData[i] ^ toUnsigned(s[x]));
		}
		
		return bdata;
	}

	private static String md5Hex(String data) {
		StringBuffer buf = new StringBuffer();
		byte[] hash = null;
		
		try {
			// Each byte is masked to 0..255 and padded to two hex digits, so 0x0a becomes "0a" and
			// a full digest is 32 characters.
			hash = MessageDigest.getInstance("MD5").digest(data.getBytes());
			for(int i=0;i<hash.length;i++) {
				int toUInt = hash[i] & 0xFF;
				String hex = Integer.toHexString(toUInt);
				if(hex.length() == 1) {
					hex = "0" + hex;
				}
				buf.append(hex);
			}
		}catch(NoSuchAlgorithmException ex) {
			// do nothing
		}
		
		return buf.toString();
	}
	
	private static int toUnsigned(byte data) {
		return (data + 256) % 256;
	}
	
	/**
	 * Replaces each listed string with its counterpart at the same index, one pair after another;
	 * decoding walks the pairs the other way.
	 */
	private static String swapSymbols(String data, boolean encode) {
		String[] symbO = {"a","A","b","B","c","D","e","F",
								"k","M","O","o","p","S","t","T",
								"u","U","y","Z",
								"0","1","3","6","7","8","9",
								"2","4","5","/","=","+"};
		String[] symbN = {"＋","±","＝","×","∧","∨","÷","▂",
									"▃","－","▅","【","※","●","↑","↓",
									"∏","】","◆","≤",
									"⊙","◎","┻","☆","卍","┳","≥","△",
									"∮","の","╝","↘","╬"};
		String temp = data;
		
		if(encode) {
			for(int i=0;i<symbO.length;i++) {
				temp = temp.replace(symbO[i], symbN[i]);
			}
		}else {
			for(int i=0;i<symbN.length;i++) {
				temp = temp.replace(symbN[i], symbO[i]);
			}
		}
		
		return temp;
	}
}
