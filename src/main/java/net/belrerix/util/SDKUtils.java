/*
 * Signs data or a precomputed hash with a private key read from an in-memory key store, and
 * releases the key and signature objects through ReleaseHelper whether the call succeeds or
 * throws.
 */
package net.belrerix.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;

/**
 * SDK 签名工具类
 */
public class SDKUtils {

	public static byte[] signature(byte[] origin, String ksType, byte[] softCertFile, String keyStorePasswd, String privateKeyAlias, String privateKeyPasswd)
			throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, PkiException, UnrecoverableKeyException, InvalidKeyException,
			SignatureException {

		// 载入证书
		KeyStore ks = KeyStore.getInstance(ksType);
		// The store is read from the given bytes with the given type and password; a null password
		// fails here, before any key is read.
		ks.load(new ByteArrayInputStream(softCertFile), keyStorePasswd.toCharArray());

		// 从证书中获取私钥
		KeyPair keyPair = null;
		Signature signature = null;
		try {
			keyPair = net.belrerix.pki.Util.getKeyPairFromKeyStore(ks, privateKeyAlias, privateKeyPasswd);

			// The algorithm number passed to Signature depends only on whether the key is SM2; the
			// caller has no way to choose it.
			if (keyPair.isSM2()) {
				signature = new Signature(25, keyPair);
			} else {
				signature = new Signature(4, keyPair);
			}
			signature.update(origin);
			return signature.sign();
		} finally {
			// Runs after sign returns or throws; if the key lookup throws, both values are still
			// null, and release accepts null.
			ReleaseHelper.getInstance().release(keyPair).release(signature);
		}
	}

	/**
	 * 对HASH值进行签名
	 */
	public static byte[] hashSignature(byte[] hashData, int signAlgo, String ksType, byte[] softCertFile, String keyStorePasswd, String privateKeyAlias, String privateKeyPasswd)
				throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, PkiException, UnrecoverableKeyException, InvalidKeyException, SignatureException{
		// 载入证书
		KeyStore ks = KeyStore.getInstance(ksType);
		ks.load(new ByteArrayInputStream(softCertFile), keyStorePasswd.toCharArray());

		// 从证书中获取私钥
		KeyPair keyPair = null;
		// hashData is used as given, with no hashing step here; signAlgo is passed on only for
		// keys that are not SM2.
		try {
			keyPair = net.belrerix.pki.Util.getKeyPairFromKeyStore(ks, privateKeyAlias, privateKeyPasswd);

			if (keyPair.isSM2()) {
				return keyPair.decrypt(4, hashData);
			} else {
				return keyPair.sign(signAlgo, null, hashData);
			}
		} finally {
			ReleaseHelper.getInstance().release(keyPair);
		}
	}
}
