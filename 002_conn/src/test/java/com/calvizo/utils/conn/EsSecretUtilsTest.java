/*
 * Round-trips AES, DES and RSA through EsSecretUtils and pins the MD5 output of "abc" to a fixed
 * string.
 */
package com.calvizo.utils.conn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.interfaces.RSAPrivateKey;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EsSecretUtilsTest {

	@Test
	void roundTrips() throws Exception {
		assertEquals("changeme", EsSecretUtils.aesDecrypt(EsSecretUtils.aesEncrypt("changeme")));
		assertEquals("changeme", EsSecretUtils.desDecrypt(EsSecretUtils.desEncrypt("changeme")));
		assertEquals("kAHHuPzBC9QOgt10VAS/im==", EsSecretUtils.md5Encrypt("abc"));

		// rsaEncrypt gives a map whose entry pairs the ciphertext with the private key needed to
		// read it.
		Map.Entry<String, RSAPrivateKey> rsa = EsSecretUtils.rsaEncrypt("changeme").entrySet().iterator().next();
		assertEquals("changeme", EsSecretUtils.rsaDecrypt(rsa.getKey(), rsa.getValue()));
		// Without a private key, rsaDecrypt returns null instead of throwing.
		assertNull(EsSecretUtils.rsaDecrypt(rsa.getKey(), null));
	}
}
