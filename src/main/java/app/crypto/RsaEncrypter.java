package app.crypto;

import al.c_2;

import com.nimbusds.jose.crypto.impl.a0_2;
import com.nimbusds.jose.crypto.impl.b0_2;
import com.nimbusds.jose.crypto.impl.w_2;
import com.nimbusds.jose.crypto.impl.x_2;

import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKey;

import mk.d_2;
import mk.f_2;
import mk.i_2;
import mk.j_2;
import mk.l_2;
import mk.m_2;

/**
 * RSA encrypter of JWE objects.
 */
public class RsaEncrypter extends com.nimbusds.jose.crypto.impl.x_2 implements l_2 {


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


	// Implements l_2
	@Override
	public j_2 encrypt(final m_2 header,
					   final byte[] clearText)
		throws f_2 {


		i_2 alg = header.r();
		d_2 enc = header.t();
		SecretKey cek;

		// A fixed contentKey is reused for every message; otherwise a fresh CEK is generated per
		// call to suit enc.
		if (contentKey != null) {
			cek = contentKey;
		} else {
			cek = com.nimbusds.jose.crypto.impl.l_2.d(enc, getJCAContext().b());
		}

		c_2 encryptedKey;

		// Encrypt the CEK, produces the encrypted key
		if (alg.equals(i_2.d)) {

			// Each algorithm picks its wrapping routine; the three b0_2 branches differ only in
			// the 256, 384 or 512 argument.
			encryptedKey = c_2.e(w_2.a(publicKey, cek, getJCAContext().e()));

		} else if (alg.equals(i_2.e)) {

			encryptedKey = c_2.e(a0_2.a(publicKey, cek, getJCAContext().e()));

		} else if (alg.equals(i_2.f)) {

			encryptedKey = c_2.e(b0_2.a(publicKey, cek, 256, getJCAContext().e()));

		} else if (alg.equals(i_2.g)) {

			encryptedKey = c_2.e(b0_2.a(publicKey, cek, 384, getJCAContext().e()));

		} else if (alg.equals(i_2.h)) {

			encryptedKey = c_2.e(b0_2.a(publicKey, cek, 512, getJCAContext().e()));

		} else {

			// Any other algorithm throws before any content is encrypted.
			throw new f_2(com.nimbusds.jose.crypto.impl.e_2.c(alg, x_2.a));

		}

		// The same cek that was wrapped encrypts the content, and the wrapped form is returned
		// with it.
		return com.nimbusds.jose.crypto.impl.l_2.c(header, clearText, cek, encryptedKey, getJCAContext());
	}
}
