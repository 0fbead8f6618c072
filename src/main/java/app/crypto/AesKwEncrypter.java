package app.crypto;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeyLengthException;

import com.nimbusds.jose.jwk.OctetSequenceKey;

/**
 * Encrypter of JWE objects with a shared AES key.
 */
public class AesKwEncrypter extends com.nimbusds.jose.crypto.impl.DirectCryptoProvider implements JWEEncrypter {


	/**
	 * Creates a new encrypter.
	 *
	 * @param kek The shared key.
	 *
	 * @throws KeyLengthException The passed in key was invalid.
	 */
	public AesKwEncrypter(final SecretKey kek)
		throws KeyLengthException {

		super(kek);
	}


	/**
	 * Creates a new encrypter.
	 *
	 * @param kek The shared key bytes, used as an AES key.
	 *
	 * @throws KeyLengthException The passed in key was invalid.
	 */
	public AesKwEncrypter(final byte[] kek)
		throws KeyLengthException {

		this(new SecretKeySpec(kek, "AES"));
	}


	/**
	 * Creates a new encrypter.
	 *
	 * @param kek The key, converted to an AES secret key.
	 *
	 * @throws KeyLengthException The passed in key was invalid.
	 */
	public AesKwEncrypter(final OctetSequenceKey kek)
		throws KeyLengthException {
		// The key from toSecretKey("AES") is passed on as the shared key.
		this(kek.toSecretKey("AES"));
	}


	// Implements JWEEncrypter
	@Override
	public JWECryptoParts encrypt(final JWEHeader header,
					   final byte[] clearText)
		throws JOSEException {


		// Only JWEAlgorithm.DIR is accepted; any other algorithm fails before the key length is compared.
		JWEAlgorithm alg = header.getAlgorithm();
		if (! alg.equals(JWEAlgorithm.DIR))
			throw new JOSEException(com.nimbusds.jose.crypto.impl.AlgorithmSupportMessage.unsupportedJWEAlgorithm(alg, SUPPORTED_ALGORITHMS));

		EncryptionMethod enc = header.getEncryptionMethod();

		// The key length must match the encryption method
		if (enc.cekBitLength() != com.nimbusds.jose.util.ByteUtils.safeBitLength(getKey().getEncoded()))
			throw new KeyLengthException(enc.cekBitLength(), enc);

		// Null is passed as the encrypted key, so getKey() encrypts the content directly; this is
		// why its length must match enc.
		return com.nimbusds.jose.crypto.impl.ContentCryptoProvider.encrypt(header, clearText, getKey(), null, getJCAContext());
	}
}
