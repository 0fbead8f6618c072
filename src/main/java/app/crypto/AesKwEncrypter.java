package app.crypto;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import mk.d_2;
import mk.f_2;
import mk.i_2;
import mk.j_2;
import mk.l_2;
import mk.m_2;
import mk.u_2;

import sk.k_2;

/**
 * Encrypter of JWE objects with a shared AES key.
 */
public class AesKwEncrypter extends com.nimbusds.jose.crypto.impl.o_2 implements l_2 {


	/**
	 * Creates a new encrypter.
	 *
	 * @param kek The shared key.
	 *
	 * @throws u_2 The passed in key was invalid.
	 */
	public AesKwEncrypter(final SecretKey kek)
		throws u_2 {

		super(kek);
	}


	/**
	 * Creates a new encrypter.
	 *
	 * @param kek The shared key bytes, used as an AES key.
	 *
	 * @throws u_2 The passed in key was invalid.
	 */
	public AesKwEncrypter(final byte[] kek)
		throws u_2 {

		this(new SecretKeySpec(kek, "AES"));
	}


	/**
	 * Creates a new encrypter.
	 *
	 * @param kek The key, converted to an AES secret key.
	 *
	 * @throws u_2 The passed in key was invalid.
	 */
	public AesKwEncrypter(final k_2 kek)
		throws u_2 {
		// The key from r("AES") is passed on as the shared key.
		this(kek.r("AES"));
	}


	// Implements l_2
	@Override
	public j_2 encrypt(final m_2 header,
					   final byte[] clearText)
		throws f_2 {


		// Only i_2.l is accepted; any other algorithm fails before the key length is compared.
		i_2 alg = header.r();
		if (! alg.equals(i_2.l))
			throw new f_2(com.nimbusds.jose.crypto.impl.e_2.c(alg, SUPPORTED_ALGORITHMS));

		d_2 enc = header.t();

		// The key length must match the encryption method
		if (enc.c() != al.e_2.f(getKey().getEncoded()))
			throw new u_2(enc.c(), enc);

		// Null is passed as the encrypted key, so getKey() encrypts the content directly; this is
		// why its length must match enc.
		return com.nimbusds.jose.crypto.impl.l_2.c(header, clearText, getKey(), null, getJCAContext());
	}
}
