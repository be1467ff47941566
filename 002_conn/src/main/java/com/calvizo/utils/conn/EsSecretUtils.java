package com.calvizo.utils.conn;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 加密工具类
 * 
 */
public class EsSecretUtils {

	private static final String SECRE_TYPE_AES = "AES";
	private static final String SECRE_TYPE_DES = "DES";// 算法名 大小写都行
	private static final String SECRE_TYPE_RSA = "RSA";
	private static final String SECRE_TYPE_MD5 = "MD5";
	/** @Fields AES_KEY AES加密钥匙 - 16位  */
	private static final String AES_KEY = "CHANGE_ME_16BYTE"; // 加密key 16
	/** @Fields DES_KEY DES加密钥匙  */
	private static final String DES_KEY = "CHANGE_ME_16BYTE"; // 加密key 16
	/** @Fields STRING_CODE_UTF8 字节转换格式   */
	private static final String STRING_CODE_UTF8 = "utf-8";// 字节转换格式

	public static void main(String[] args) throws Exception {
		System.out.println(aesEncrypt("<password>"));
		System.out.println(aesDecrypt("<encrypted-password>"));
	}
	
	/**
	 * @Title : md5Encrypt
	 * @Type : EsSecretUtils
	 * @Description : md5加密
	 * @param str
	 * @return String
	 * @throws Exception 
	 */
	public static String md5Encrypt(String str) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance(SECRE_TYPE_MD5);
		byte[] encBytes = md5.digest(str.getBytes(STRING_CODE_UTF8));
		return base64EncoderBytes(encBytes);
	}

	/**
	 * @Title : aesEncrypt
	 * @Type : EsSecretUtils
	 * @Description : AES 加密操作
	 * @param str
	 * @return String
	 * @throws Exception 
	 */
	public static String aesEncrypt(String str) throws Exception {
		//密钥需要128位
		byte[] keyByte = AES_KEY.getBytes(STRING_CODE_UTF8);
		// 转化成JAVA的密钥格式
		SecretKeySpec skeySpec = new SecretKeySpec(keyByte, SECRE_TYPE_AES);
		Cipher cipher = Cipher.getInstance(SECRE_TYPE_AES);// 创建密码器，参数为String类型的本次需要AES，表示需要使用加密算法
		cipher.init(Cipher.ENCRYPT_MODE,skeySpec);// 初始化加密器
		byte[] encryptBytes = cipher.doFinal(str.getBytes(STRING_CODE_UTF8));//加密
		return base64EncoderBytes(encryptBytes);
	}

	/**
	 * @Title : aesDecrypt
	 * @Type : EsSecretUtils
	 * @Description : AES 解密操作
	 * @param str
	 * @return String
	 * @throws Exception
	 */
	public static String aesDecrypt(String str) throws Exception {
		byte[] keyByte = AES_KEY.getBytes(STRING_CODE_UTF8);
		// 转化成JAVA的密钥格式
		SecretKeySpec skeySpec = new SecretKeySpec(keyByte, SECRE_TYPE_AES);
		/**---------------------- 解密  --------------------**/
		Cipher cipher = Cipher.getInstance(SECRE_TYPE_AES);// 创建密码器
		cipher.init(Cipher.DECRYPT_MODE,skeySpec);// 初始化解密器
		byte[] base64Decoder = base64DecoderBytes(str);
		return new String(cipher.doFinal(base64Decoder), STRING_CODE_UTF8);
	}

	/**
	 * @Title : desEncrypt
	 * @Type : EsSecretUtils
	 * @Description : des加密
	 * @param str
	 * @return String
	 * @throws Exception 
	 */
	public static String desEncrypt(String str) throws Exception {
		SecureRandom sr = new SecureRandom();
		DESKeySpec dks = new DESKeySpec(DES_KEY.getBytes(STRING_CODE_UTF8));
		// 转化成JAVA的密钥格式
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(SECRE_TYPE_DES);
		SecretKey securekey = keyFactory.generateSecret(dks);
		Cipher cipher = Cipher.getInstance(SECRE_TYPE_DES);// 创建密码器，参数为String类型的本次需要DES，表示需要使用加密算法
		cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);// 初始化加密器
		byte[] encryptBytes = cipher.doFinal(str.getBytes(STRING_CODE_UTF8));//加密
		return base64EncoderBytes(encryptBytes);
	}

	/**
	 * @Title : desDecrypt
	 * @Type : EsSecretUtils
	 * @Description : des解密
	 * @param str
	 * @return String
	 * @throws Exception 
	 */
	public static String desDecrypt(String str) throws Exception {
		byte[] strDec = base64DecoderBytes(str);
		SecureRandom sr = new SecureRandom();
		DESKeySpec dks = new DESKeySpec(DES_KEY.getBytes(STRING_CODE_UTF8));
		// 转化成JAVA的密钥格式
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(SECRE_TYPE_DES);
		SecretKey securekey = keyFactory.generateSecret(dks);
		Cipher cipher = Cipher.getInstance(SECRE_TYPE_DES);// 创建密码器，参数为String类型的本次需要DES，表示需要使用加密算法
		cipher.init(Cipher.DECRYPT_MODE, securekey, sr);// 初始化解密器
		return new String(cipher.doFinal(strDec), STRING_CODE_UTF8);
	}

	/**
	 * @Title : base64EncoderBytes
	 * @Type : EsSecretUtils
	 * @Description : 字节数组编码为base64格式字符串
	 * @param bytes
	 * @return String
	 */
	public static String base64EncoderBytes(byte[] bytes) {
		return Base64.encodeBase64String(bytes);
	}

	/**
	 * @Title : base64DecoderBytes
	 * @Type : EsSecretUtils
	 * @Description : base64格式字符串解码为字节数组
	 * @param str
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] base64DecoderBytes(String str) throws IOException {
		return Base64.decodeBase64(str);
	}
	
	/**
	 * @Title : rsaEncrypt
	 * @Type : EsSecretUtils
	 * @Description : rsa加密
	 * @param str
	 * @return Map<String,RSAPrivateKey>
	 * @throws Exception 
	 */
	public static Map<String,RSAPrivateKey> rsaEncrypt(String str) throws Exception{
		Map<String,RSAPrivateKey> resultMap = new HashMap<String,RSAPrivateKey>(); 
		KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(SECRE_TYPE_RSA);  
		keyPairGen.initialize(1024);  
		KeyPair keyPair = keyPairGen.generateKeyPair();  
		RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();  
		RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();  
		Cipher cipher = Cipher.getInstance(SECRE_TYPE_RSA);  
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);  
		byte[] strEncBytes = cipher.doFinal(str.getBytes(STRING_CODE_UTF8));  
		resultMap.put(base64EncoderBytes(strEncBytes),privateKey);
		return resultMap;
	}

	/**
	 * @Title : rsaDecrypt
	 * @Type : EsSecretUtils
	 * @Description : rsa解密
	 * @param str
	 * @param privateKey
	 * @return String
	 * @throws Exception 
	 */
	public static String rsaDecrypt(String str,RSAPrivateKey privateKey) throws Exception {
		String strDec = null;
		if(privateKey == null){
			return strDec;
		}
		byte[] baseDec = base64DecoderBytes(str);
		KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(SECRE_TYPE_RSA);  
		keyPairGen.initialize(1024);  
		Cipher cipher = Cipher.getInstance(SECRE_TYPE_RSA);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);  
		byte[] strEncBytes = cipher.doFinal(baseDec);  
		strDec = new String(strEncBytes, STRING_CODE_UTF8);
		return strDec;
	}
}
