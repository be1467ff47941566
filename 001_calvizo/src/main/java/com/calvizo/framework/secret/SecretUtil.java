/*
 * Provides static helpers that turn a string into Base64 text and back: an MD5 digest, AES or DES
 * under a fixed key built from the constants below, or RSA under a key pair made fresh on each
 * call. Each cipher method builds its key and Cipher anew, so calls share no mutable state.
 * Encryption encodes the string as UTF-8, runs the cipher, then Base64-encodes the result.
 * Decryption Base64-decodes, runs the cipher, then decodes the bytes as UTF-8. The RSA private key
 * travels from rsaEncrypt's result map to rsaDecrypt.
 */
package com.calvizo.framework.secret;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretUtil {
	
	private static final String SECRE_TYPE_AES = "AES";
	private static final String SECRE_TYPE_DES = "DES";
	private static final String SECRE_TYPE_RSA = "RSA";
	private static final String SECRE_TYPE_MD5 = "MD5";
	
	/**
	 * AES takes 16, 24 or 32 key bytes; these 16 ASCII characters encode to 16 UTF-8 bytes, giving
	 * a 128-bit key, and any other byte length makes init throw InvalidKeyException.
	 */
	private static final String AES_KEY = "CHANGE_ME_16BYTE";//要求最少16，即16*8=128
	/**
	 * DESKeySpec reads only the first 8 bytes of this string and throws if fewer than 8 are
	 * present.
	 */
	private static final String DES_KEY = "CHANGE_ME_16BYTE";
	
	private static final String STRING_CODE_UTF8 = "utf-8";
	
	/**
	 * Prints one sample encryption and the decryption of a stored ciphertext, which only succeeds
	 * while AES_KEY matches the key that produced it.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(SecretUtil.aesEncrypt("changeme"));		
		System.out.println(SecretUtil.aesDecrypt("oRb/+xGwttntQynXpYCCnw=="));
	}	
	
	/**
	 * 对字符串进行MD5加密
	 * 哈希不可逆转
	 * @param str
	 * @return 加密后的字符串
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static String md5Encrypt(String str) throws Exception{
		// The 16-byte digest Base64-encodes to 24 characters, and equal inputs always give equal
		// output.
		MessageDigest md5 = MessageDigest.getInstance(SECRE_TYPE_MD5);
		byte[] encBytes = md5.digest(str.getBytes(STRING_CODE_UTF8));
		return base64EncoderBytes(encBytes);
	}
	
	/**
	 * AES加密
	 * @param str
	 * @return 加密后的字符串
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchPaddingException
	 */
	public static String aesEncrypt(String str) throws Exception {
		byte[] keyByte = AES_KEY.getBytes(STRING_CODE_UTF8);    
		SecretKeySpec skeySpec = new SecretKeySpec(keyByte,SECRE_TYPE_AES);	
		// The bare "AES" name takes the provider's default mode and padding, so aesDecrypt must
		// use the same name to reverse it.
		Cipher cipher = Cipher.getInstance(SECRE_TYPE_AES);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		// With block padding the ciphertext grows to the next multiple of 16 bytes, so "changeme"
		// (8 bytes) becomes 16 bytes and 24 Base64 characters.
		byte[] encryptBytes = cipher.doFinal(str.getBytes(STRING_CODE_UTF8));
		return base64EncoderBytes(encryptBytes);
	}
	
	/**
	 * AES加密的解密
	 * @param str
	 * @return 解密后的字符串
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchPaddingException
	 * @throws IOException 
	 */
	public static String aesDecrypt(String str) throws Exception {
		byte[] keyByte = AES_KEY.getBytes(STRING_CODE_UTF8);    
		SecretKeySpec skeySpec = new SecretKeySpec(keyByte,SECRE_TYPE_AES);			
		Cipher cipher = Cipher.getInstance(SECRE_TYPE_AES);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	    // The MIME decoder ignores line breaks and characters outside the Base64 alphabet, so
	    // wrapped input still decodes.
	    byte[] base64Decoder = base64DecoderBytes(str); 
		// doFinal throws if the key differs or the input is corrupted.
		return new String(cipher.doFinal(base64Decoder), STRING_CODE_UTF8);
	}
	
	/**
	 * DES加密
	 * @param str
	 * @return
	 * @throws Exception
	 */
	public static String desEncrypt(String str) throws Exception { 
	    SecureRandom sr = new SecureRandom(); 
	    DESKeySpec dks = new DESKeySpec(DES_KEY.getBytes(STRING_CODE_UTF8)); 
	    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(SECRE_TYPE_DES); 
	    SecretKey securekey = keyFactory.generateSecret(dks); 
	    Cipher cipher = Cipher.getInstance(SECRE_TYPE_DES); 
	    cipher.init(Cipher.ENCRYPT_MODE, securekey, sr); 
	    byte[] encryptBytes = cipher.doFinal(str.getBytes(STRING_CODE_UTF8)); 
	    return base64EncoderBytes(encryptBytes);
	} 

	/**
	 * DES加密后的解密
	 * @param str
	 * @return
	 * @throws Exception
	 */
	public static String desDecrypt(String str) throws Exception{ 
		byte[] strDec = base64DecoderBytes(str); 
		SecureRandom sr = new SecureRandom(); 
		DESKeySpec dks = new DESKeySpec(DES_KEY.getBytes(STRING_CODE_UTF8)); 
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(SECRE_TYPE_DES); 
		SecretKey securekey = keyFactory.generateSecret(dks); 
		Cipher cipher = Cipher.getInstance(SECRE_TYPE_DES); 
		cipher.init(Cipher.DECRYPT_MODE, securekey, sr); 
		return new String(cipher.doFinal(strDec), STRING_CODE_UTF8); 
	} 
	
	/**
	 * base64编码
	 * @param bytes
	 * @return
	 */
	public static String base64EncoderBytes(byte[] bytes) {
		// Uses the standard alphabet with '=' padding and no line wrapping.
		return Base64.getEncoder().encodeToString(bytes);
	}
	
	/**
	 * base编码后解码
	 * @param str
	 * @return
	 * @throws IOException
	 */
	public static byte[] base64DecoderBytes(String str) throws IOException{
	    return Base64.getMimeDecoder().decode(str);
	}
	
	/**
	 * 非对称加密
	 * @param str
	 * @return
	 * @throws Exception
	 */
	public static Map<String,RSAPrivateKey> rsaEncrypt(String str) throws Exception {
		// Holds exactly one entry, mapping the Base64 ciphertext to the private key that can
		// decrypt it.
		Map<String,RSAPrivateKey> resultMap = new HashMap<String,RSAPrivateKey>();
		/** 初始化密钥对生成器 **/  
		KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(SECRE_TYPE_RSA);  
		// With the default PKCS#1 padding, a 1024-bit key accepts at most 117 plaintext bytes (128
		// − 11), so longer UTF-8 input makes doFinal throw.
		keyPairGen.initialize(1024);  
		KeyPair keyPair = keyPairGen.generateKeyPair();  
		RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();   
		RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();  
		Cipher cipher = Cipher.getInstance(SECRE_TYPE_RSA);  
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] strEncBytes = cipher.doFinal(str.getBytes(STRING_CODE_UTF8));
		// Only the private key leaves the method, so this map entry is the only way to recover the
		// text.
		resultMap.put(base64EncoderBytes(strEncBytes), privateKey);
		return resultMap;
	}
	
	/**
	 * 非对称加密后的解密
	 * @param str
	 * @return
	 * @throws Exception
	 */
	public static String rsaDecrypt(String str, RSAPrivateKey privateKey) throws Exception {
		String strDec = null;
		// A null key yields null and leaves the input undecoded.
		if(privateKey==null){
			return strDec; 
		}
	    byte[] baseDec = base64DecoderBytes(str); 
	    KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(SECRE_TYPE_RSA); 
	    keyPairGen.initialize(1024);
	    Cipher cipher = Cipher.getInstance(SECRE_TYPE_RSA); 
        // The key must come from the same rsaEncrypt call that produced str, or doFinal fails.
        cipher.init(Cipher.DECRYPT_MODE, privateKey); 
        byte[] strEncBytes = cipher.doFinal(baseDec); 
        strDec = new String(strEncBytes, STRING_CODE_UTF8);
        return strDec; 
	}
}
