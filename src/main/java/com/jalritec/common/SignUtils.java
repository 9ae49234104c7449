/*
 * Produces an RSA signature over a string using SHA1WithRSA and returns it Base64-encoded. The
 * private key is given as Base64 text of a PKCS#8 key.
 */
package com.jalritec.common;

import android.text.TextUtils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 功能：签名工具类
 */
public class SignUtils {

	/**
	 * 加密算法RSA
	 */
	private static final String ALGORITHM = "RSA";

	/**
	 * 签名算法
	 */
	private static final String SIGN_ALGORITHMS = "SHA1WithRSA";

	/**
	 * RSA签名
	 * 
	 * @param content
	 * 待签名数据
	 * @param privateKey
	 * 私钥
	 * @return 签名值
	 */
	public static String sign(String content, String privateKey) {
		try {
            // A null or empty key falls back to the PRIVATE_KEY constant.
            privateKey = TextUtils.isEmpty(privateKey) ? PRIVATE_KEY : privateKey;
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
					Base64.decode(privateKey));
			// The key factory asks for the provider registered under the name "BC".
			KeyFactory keyf = KeyFactory.getInstance(ALGORITHM, "BC");
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);

			java.security.Signature signature = java.security.Signature
					.getInstance(SIGN_ALGORITHMS);

			signature.initSign(priKey);
			// The content is signed as its UTF-8 bytes.
			signature.update(content.getBytes(DEFAULT_CHARSET));

			byte[] signed = signature.sign();

			return Base64.encode(signed);
		} catch (Exception e) {
			// Any failure, such as bad key text or a missing provider, prints the stack trace and
			// makes the method return null, so callers must check the result.
			e.printStackTrace();
		}

		return null;
	}

	private static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";

	/**
	 * 字符集
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";

}
