// Stand-in for the platform's password cipher (not in this repository): a stored password is its
// UTF-8 bytes in Base64.
package com.vallaza.encrypt;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class Encryptor {

	public String decrypt(String stored) {
		return stored == null ? null : new String(Base64.decodeBase64(stored), StandardCharsets.UTF_8);
	}
}
