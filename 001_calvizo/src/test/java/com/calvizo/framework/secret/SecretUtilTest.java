/*
 * Checks that SecretUtil and EsSecretUtils decrypt each other's AES, DES and RSA ciphertexts and
 * give equal DES and MD5 outputs.
 */
package com.calvizo.framework.secret;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.interfaces.RSAPrivateKey;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.calvizo.utils.conn.EsSecretUtils;

/** SecretUtil 与 EsSecretUtils 是同一个类的两个名字：两者的密文必须互通 */
class SecretUtilTest {

	@Test
	void agreesWithEsSecretUtils() throws Exception {
		assertEquals("changeme", EsSecretUtils.aesDecrypt(SecretUtil.aesEncrypt("changeme")));
		assertEquals("changeme", SecretUtil.aesDecrypt(EsSecretUtils.aesEncrypt("changeme")));
		// DES and MD5 results are compared directly, which relies on both giving the same output
		// for the same input; AES is only checked by round trip.
		assertEquals(EsSecretUtils.desEncrypt("changeme"), SecretUtil.desEncrypt("changeme"));
		assertEquals("changeme", SecretUtil.desDecrypt(EsSecretUtils.desEncrypt("changeme")));
		assertEquals(EsSecretUtils.md5Encrypt("abc"), SecretUtil.md5Encrypt("abc"));

		Map.Entry<String, RSAPrivateKey> rsa = SecretUtil.rsaEncrypt("changeme").entrySet().iterator().next();
		assertEquals("changeme", EsSecretUtils.rsaDecrypt(rsa.getKey(), rsa.getValue()));
	}
}
