package app.crypto;

import al.c_2;

import com.nimbusds.jose.crypto.impl.m_2;
import com.nimbusds.jose.crypto.impl.v_2;

import java.util.Set;

import javax.crypto.SecretKey;

import mk.f_2;
import mk.p_2;
import mk.q_2;
import mk.s_2;

/**
 * Hash-based Message Authentication Code (HMAC) verifier of
 * JWS objects.
 */
public class HmacVerifier extends v_2 implements s_2 {


	/**
	 * Checks the JWS header before verification.
	 */
	private final m_2 replayChecker = new m_2();


	/**
	 * Creates a new Hash-based Message Authentication Code (HMAC) verifier.
	 *
	 * @param sharedSecret The shared secret.
	 *
	 * @throws f_2 If the shared secret is rejected.
	 */
	public HmacVerifier(final byte[] sharedSecret)
		throws f_2 {

		this(sharedSecret, null);
	}


	/**
	 * Creates a new Hash-based Message Authentication Code (HMAC) verifier.
	 *
	 * @param sharedSecret   The shared secret.
	 * @param defCritHeaders The header parameter names passed to the
	 *                       header checker, {@code null} if none.
	 *
	 * @throws f_2 If the shared secret is rejected.
	 */
	public HmacVerifier(final byte[] sharedSecret,
						final Set<String> defCritHeaders)
		throws f_2 {

		super(sharedSecret, v_2.d);

		// defCritHeaders may be null and is passed to the checker unchanged.
		replayChecker.e(defCritHeaders);
	}


	/**
	 * Creates a new Hash-based Message Authentication Code (HMAC) verifier.
	 *
	 * @param sharedSecret The shared secret key.
	 *
	 * @throws f_2 If the shared secret is rejected.
	 */
	public HmacVerifier(final SecretKey sharedSecret)
		throws f_2 {

		// Only the encoded bytes of the key are kept as the secret.
		this(sharedSecret.getEncoded());
	}


	// Implements s_2
	@Override
	public boolean b(q_2 header, byte[] signedContent, c_2 signature)
		throws f_2 {

		// The header check comes first, so a rejected header returns false before any MAC is
		// computed.
		if (! replayChecker.d(header)) {
			return false;
		}

		p_2 alg = header.r();

		// The expected MAC is recomputed from the shared secret over signedContent, using the
		// algorithm named in the header.
		byte[] expectedSignature = com.nimbusds.jose.crypto.impl.s_2.a(v_2.d(alg), e(), signedContent, getJCAContext().a());

		// A mismatch returns false; nothing here throws for a wrong signature.
		return qk.a_2.a(expectedSignature, signature.a());
	}
}
