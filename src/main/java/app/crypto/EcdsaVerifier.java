package app.crypto;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.jwk.Curve;

import com.nimbusds.jose.crypto.impl.CriticalHeaderParamsDeferral;
import com.nimbusds.jose.crypto.impl.ECDSAProvider;

import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;

/**
 * Elliptic Curve Digital Signature Algorithm (ECDSA) verifier of
 * JWS objects.
 */
public class EcdsaVerifier extends ECDSAProvider implements JWSVerifier{


	/**
	 * Checks the JWS header before verification.
	 */
	private final CriticalHeaderParamsDeferral replayChecker = new CriticalHeaderParamsDeferral();


	/**
	 * The public EC key.
	 */
	private final ECPublicKey publicKey;


	/**
	 * Creates a new Elliptic Curve Digital Signature Algorithm (ECDSA)
	 * verifier.
	 *
	 * @param publicKey The public EC key.
	 *
	 * @throws JOSEException If the curve doesn't match the public key parameters.
	 */
	public EcdsaVerifier(final ECPublicKey publicKey)
		throws JOSEException {

		this(publicKey, null);
	}


	/**
	 * Creates a new  Elliptic Curve Digital Signature Algorithm (ECDSA)
	 * verifier.
	 *
	 * @param publicKey       The public EC key.
	 * @param defCritHeaders  The header parameter names passed to the
	 *                        header checker, {@code null} if none.
	 *
	 * @throws JOSEException If the curve doesn't match the public key parameters.
	 */
	public EcdsaVerifier(final ECPublicKey publicKey,
						 final Set<String> defCritHeaders)
		throws JOSEException {

		// The algorithm set passed up is derived from publicKey by ECDSA.resolveAlgorithm.
		super(com.nimbusds.jose.crypto.impl.ECDSA.resolveAlgorithm(publicKey));

		this.publicKey = publicKey;

		// Only the first element built from supportedECDSAAlgorithm() is compared with the key, and a mismatch fails
		// construction, not each verification.
		if (! com.nimbusds.jose.crypto.utils.ECChecks.isPointOnCurve(publicKey, Curve.forJWSAlgorithm(supportedECDSAAlgorithm()).iterator().next().toECParameterSpec())) {
			throw new JOSEException("Curve / public key parameters mismatch");
		}

		// Initialise
		replayChecker.setDeferredCriticalHeaderParams(defCritHeaders);
	}


	// Implements JWSVerifier
	@Override
	public boolean verify(final JWSHeader header,
					 final byte[] signedContent,
					 final Base64URL signature)
		throws JOSEException {


		// An unsupported algorithm throws, while every later failure only returns false.
		JWSAlgorithm alg = header.getAlgorithm();

		if (! supportedJWSAlgorithms().contains(alg)) {
			throw new JOSEException(com.nimbusds.jose.crypto.impl.AlgorithmSupportMessage.unsupportedJWSAlgorithm(alg, supportedJWSAlgorithms()));
		}

		// A header the checker rejects returns false before any signature work.
		if (! replayChecker.headerPasses(header)) {
			return false;
		}

		final byte[] sig = signature.decode();

		// The raw signature length must equal ECDSA.getSignatureByteArrayLength for the header algorithm; any other length
		// returns false without conversion.
		if (com.nimbusds.jose.crypto.impl.ECDSA.getSignatureByteArrayLength(header.getAlgorithm()) != sig.length) {
			// Wrong signature length
			return false;
		}

		final byte[] derSig;

		try {
			// The signature is converted to derSig before verify; a conversion failure counts as
			// an invalid signature.
			derSig = com.nimbusds.jose.crypto.impl.ECDSA.transcodeSignatureToDER(sig);
		} catch (JOSEException e) {
			// Abort, wrong format
			return false;
		}

		final Signature sig2 = com.nimbusds.jose.crypto.impl.ECDSA.getSignerAndVerifier(alg, getJCAContext().getProvider());

		try {
			sig2.initVerify(publicKey);
			sig2.update(signedContent);

			return sig2.verify(derSig);

		} catch (InvalidKeyException e) {
			// A key the Signature refuses throws, while a SignatureException only yields false.
			throw new JOSEException("Invalid EC public key: " + e.getMessage(), e);

		} catch (SignatureException e) {
			return false;
		}
	}
}
