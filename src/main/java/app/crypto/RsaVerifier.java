package app.crypto;

import com.nimbusds.jose.util.Base64URL;

import com.nimbusds.jose.crypto.impl.CriticalHeaderParamsDeferral;
import com.nimbusds.jose.crypto.impl.RSASSA;
import com.nimbusds.jose.crypto.impl.RSASSAProvider;

import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;

/**
 * RSA verifier of JWS objects.
 */
public class RsaVerifier extends RSASSAProvider implements JWSVerifier {


	/**
	 * Checks the JWS header before verification.
	 */
	private final CriticalHeaderParamsDeferral replayChecker = new CriticalHeaderParamsDeferral();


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

		replayChecker.setDeferredCriticalHeaderParams(defCritHeaders);
	}


	// Implements JWSVerifier
	@Override
	public boolean verify(final JWSHeader header,
					 final byte[] signedContent,
					 final Base64URL signature)
		throws JOSEException {

		// A header the checker rejects returns false before the signature is touched.
		if (!replayChecker.headerPasses(header))
			return false;

		JWSAlgorithm alg = header.getAlgorithm();

		Signature verifier = RSASSA.getSignerAndVerifier(alg, getJCAContext().getProvider());

		try {
			// A key the Signature refuses throws JOSEException, unlike a bad signature, which only yields
			// false.
			verifier.initVerify(publicKey);

		} catch (InvalidKeyException e) {

			throw new JOSEException("Invalid public RSA key: " + e.getMessage(), e);
		}

		boolean valid;

		try {
			verifier.update(signedContent);
			// The signature bytes go to verify as they are; no length check comes first.
			valid = verifier.verify(signature.decode());

		} catch (SignatureException e) {
			valid = false;
		}

		return valid;
	}
}
