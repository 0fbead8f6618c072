package app.crypto;

import com.nimbusds.jose.util.Base64URL;

import com.nimbusds.jose.crypto.impl.RSA_OAEP;
import com.nimbusds.jose.crypto.impl.RSA_OAEP_SHA2;
import com.nimbusds.jose.crypto.impl.RSA1_5;
import com.nimbusds.jose.crypto.impl.RSACryptoProvider;

import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKey;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;

/**
 * RSA encrypter of JWE objects.
 */
public class RsaEncrypter extends com.nimbusds.jose.crypto.impl.RSACryptoProvider implements JWEEncrypter {


	/**
	 * The public RSA key.
	 */
	private final RSAPublicKey publicKey;


	/**
	 * The optional content encryption key (CEK).
	 */
	private final SecretKey contentKey;


	/**
	 * Creates a new RSA encrypter.
	 *
	 * @param publicKey The public RSA key. Must not be {@code null}.
	 */
	public RsaEncrypter(final RSAPublicKey publicKey) {

		this(publicKey, null);
	}


	/**
	 * Creates a new RSA encrypter.
	 *
	 * @param publicKey  The public RSA key. Must not be {@code null}.
	 * @param contentKey The content encryption key (CEK) to use, AES or
	 *                   ChaCha20. If {@code null} a key will be
	 *                   generated for each {@link #encrypt encryption}.
	 */
	public RsaEncrypter(final RSAPublicKey publicKey,
						final SecretKey contentKey) {

		// A null key fails at construction instead of at the first encryption.
		if (publicKey == null) {
			throw new IllegalArgumentException("The public RSA key must not be null");
		}

		this.publicKey = publicKey;


		// Names are matched exactly, case included, so "aes" is rejected.
		Set<String> compatibleCEKAlgs = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("AES", "ChaCha20")));

		if (contentKey != null) {
			// A null algorithm name is rejected, as is any name other than AES or ChaCha20.
			if (contentKey.getAlgorithm() == null || ! compatibleCEKAlgs.contains(contentKey.getAlgorithm())) {
				throw new IllegalArgumentException("The algorithm of the content encryption key (CEK) must be AES or ChaCha20");
			}
			this.contentKey = contentKey;
		} else {
			this.contentKey = null;
		}
	}


	// Implements JWEEncrypter
	@Override
	public JWECryptoParts encrypt(final JWEHeader header,
					   final byte[] clearText)
		throws JOSEException {


		JWEAlgorithm alg = header.getAlgorithm();
		EncryptionMethod enc = header.getEncryptionMethod();
		SecretKey cek;

		// A fixed contentKey is reused for every message; otherwise a fresh CEK is generated per
		// call to suit enc.
		if (contentKey != null) {
			cek = contentKey;
		} else {
			cek = com.nimbusds.jose.crypto.impl.ContentCryptoProvider.generateCEK(enc, getJCAContext().getSecureRandom());
		}

		Base64URL encryptedKey;

		// Encrypt the CEK, produces the encrypted key
		if (alg.equals(JWEAlgorithm.RSA1_5)) {

			// Each algorithm picks its wrapping routine; the three RSA_OAEP_SHA2 branches differ only in
			// the 256, 384 or 512 argument.
			encryptedKey = Base64URL.encode(RSA1_5.encryptCEK(publicKey, cek, getJCAContext().getKeyEncryptionProvider()));

		} else if (alg.equals(JWEAlgorithm.RSA_OAEP)) {

			encryptedKey = Base64URL.encode(RSA_OAEP.encryptCEK(publicKey, cek, getJCAContext().getKeyEncryptionProvider()));

		} else if (alg.equals(JWEAlgorithm.RSA_OAEP_256)) {

			encryptedKey = Base64URL.encode(RSA_OAEP_SHA2.encryptCEK(publicKey, cek, 256, getJCAContext().getKeyEncryptionProvider()));

		} else if (alg.equals(JWEAlgorithm.RSA_OAEP_384)) {

			encryptedKey = Base64URL.encode(RSA_OAEP_SHA2.encryptCEK(publicKey, cek, 384, getJCAContext().getKeyEncryptionProvider()));

		} else if (alg.equals(JWEAlgorithm.RSA_OAEP_512)) {

			encryptedKey = Base64URL.encode(RSA_OAEP_SHA2.encryptCEK(publicKey, cek, 512, getJCAContext().getKeyEncryptionProvider()));

		} else {

			// Any other algorithm throws before any content is encrypted.
			throw new JOSEException(com.nimbusds.jose.crypto.impl.AlgorithmSupportMessage.unsupportedJWEAlgorithm(alg, RSACryptoProvider.SUPPORTED_ALGORITHMS));

		}

		// The same cek that was wrapped encrypts the content, and the wrapped form is returned
		// with it.
		return com.nimbusds.jose.crypto.impl.ContentCryptoProvider.encrypt(header, clearText, cek, encryptedKey, getJCAContext());
	}
}
