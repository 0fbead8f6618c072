package app.crypto;

import com.nimbusds.jose.util.Base64URL;

import com.nimbusds.jose.crypto.impl.CriticalHeaderParamsDeferral;
import com.nimbusds.jose.crypto.impl.MACProvider;

import java.util.Set;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;

/**
 * Hash-based Message Authentication Code (HMAC) verifier of
 * JWS objects.
 */
public class HmacVerifier extends MACProvider implements JWSVerifier {


	/**
	 * Checks the JWS header before verification.
	 */
	private final CriticalHeaderParamsDeferral replayChecker = new CriticalHeaderParamsDeferral();


	/**
	 * Creates a new Hash-based Message Authentication Code (HMAC) verifier.
	 *
	 * @param sharedSecret The shared secret.
	 *
	 * @throws JOSEException If the shared secret is rejected.
	 */
	public HmacVerifier(final byte[] sharedSecret)
		throws JOSEException {

		this(sharedSecret, null);
	}


	/**
	 * Creates a new Hash-based Message Authentication Code (HMAC) verifier.
	 *
	 * @param sharedSecret   The shared secret.
	 * @param defCritHeaders The header parameter names passed to the
	 *                       header checker, {@code null} if none.
	 *
	 * @throws JOSEException If the shared secret is rejected.
	 */
	public HmacVerifier(final byte[] sharedSecret,
						final Set<String> defCritHeaders)
		throws JOSEException {

		super(sharedSecret, MACProvider.SUPPORTED_ALGORITHMS);

		// defCritHeaders may be null and is passed to the checker unchanged.
		replayChecker.setDeferredCriticalHeaderParams(defCritHeaders);
	}


	/**
	 * Creates a new Hash-based Message Authentication Code (HMAC) verifier.
	 *
	 * @param sharedSecret The shared secret key.
	 *
	 * @throws JOSEException If the shared secret is rejected.
	 */
	public HmacVerifier(final SecretKey sharedSecret)
		throws JOSEException {

		// Only the encoded bytes of the key are kept as the secret.
		this(sharedSecret.getEncoded());
	}


	// Implements JWSVerifier
	@Override
	public boolean verify(JWSHeader header, byte[] signedContent, Base64URL signature)
		throws JOSEException {

		// The header check comes first, so a rejected header returns false before any MAC is
		// computed.
		if (! replayChecker.headerPasses(header)) {
			return false;
		}

		JWSAlgorithm alg = header.getAlgorithm();

		// The expected MAC is recomputed from the shared secret over signedContent, using the
		// algorithm named in the header.
		byte[] expectedSignature = com.nimbusds.jose.crypto.impl.HMAC.compute(MACProvider.getJCAAlgorithmName(alg), getSecret(), signedContent, getJCAContext().getProvider());

		// A mismatch returns false; nothing here throws for a wrong signature.
		return com.nimbusds.jose.crypto.utils.ConstantTimeUtils.areEqual(expectedSignature, signature.decode());
	}
}
