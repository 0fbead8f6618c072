package app.crypto;

import al.c_2;

import com.nimbusds.jose.crypto.impl.m_2;
import com.nimbusds.jose.crypto.impl.y_2;
import com.nimbusds.jose.crypto.impl.z_2;

import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.util.Set;

import mk.f_2;
import mk.p_2;
import mk.q_2;
import mk.s_2;

/**
 * RSA verifier of JWS objects.
 */
public class RsaVerifier extends z_2 implements s_2 {


	/**
	 * Checks the JWS header before verification.
	 */
	private final m_2 replayChecker = new m_2();


	/**
	 * The public RSA key.
	 */
	private final RSAPublicKey publicKey;


	/**
	 * Creates a new RSA verifier.
	 *
	 * @param publicKey The public RSA key. Must not be {@code null}.
	 */
	public RsaVerifier(final RSAPublicKey publicKey) {

		this(publicKey, null);
	}


	/**
	 * Creates a new RSA verifier.
	 *
	 * @param publicKey      The public RSA key. Must not be {@code null}.
	 * @param defCritHeaders The header parameter names passed to the
	 *                       header checker, {@code null} if none.
	 */
	public RsaVerifier(final RSAPublicKey publicKey, final Set<String> defCritHeaders) {

		// A null key fails at construction instead of at the first verification.
		if (publicKey == null) {
			throw new IllegalArgumentException("The public RSA key must not be null");
		}

		this.publicKey = publicKey;

		replayChecker.e(defCritHeaders);
	}


	// Implements s_2
	@Override
	public boolean b(final q_2 header,
					 final byte[] signedContent,
					 final c_2 signature)
		throws f_2 {

		// A header the checker rejects returns false before the signature is touched.
		if (!replayChecker.d(header))
			return false;

		p_2 alg = header.r();

		Signature verifier = y_2.c(alg, getJCAContext().a());

		try {
			// A key the Signature refuses throws f_2, unlike a bad signature, which only yields
			// false.
			verifier.initVerify(publicKey);

		} catch (InvalidKeyException e) {

			throw new f_2("Invalid public RSA key: " + e.getMessage(), e);
		}

		boolean valid;

		try {
			verifier.update(signedContent);
			// The signature bytes go to verify as they are; no length check comes first.
			valid = verifier.verify(signature.a());

		} catch (SignatureException e) {
			valid = false;
		}

		return valid;
	}
}
