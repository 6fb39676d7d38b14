package com.vallaza.informialink.appservices;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Turns bytes into hex text and back; certificates are kept hex-encoded in the database.
 */
public class HexUtils {

	public static byte[] convert(String hex) {
		try {
			return Hex.decodeHex(hex.trim().toCharArray());
		} catch (DecoderException ex) {
			throw new IllegalArgumentException("not hex text", ex);
		}
	}

	public static String convert(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}
}
