package app.crypto;

import al.c_2;

import com.nimbusds.jose.crypto.impl.m_2;
import com.nimbusds.jose.crypto.impl.r_2;

import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.util.Set;

import mk.f_2;
import mk.p_2;
import mk.q_2;
import mk.s_2;

/**
 * Elliptic Curve Digital Signature Algorithm (ECDSA) verifier of
 * JWS objects.
 */
public class EcdsaVerifier extends r_2 implements s_2{


	/**
	 * Checks the JWS header before verification.
	 */
	private final m_2 replayChecker = new m_2();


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
	 * @throws f_2 If the curve doesn't match the public key parameters.
	 */
	public EcdsaVerifier(final ECPublicKey publicKey)
		throws f_2 {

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
	 * @throws f_2 If the curve doesn't match the public key parameters.
	 */
	public EcdsaVerifier(final ECPublicKey publicKey,
						 final Set<String> defCritHeaders)
		throws f_2 {

		// The algorithm set passed up is derived from publicKey by q_2.c.
		super(com.nimbusds.jose.crypto.impl.q_2.c(publicKey));

		this.publicKey = publicKey;

		// Only the first element built from d() is compared with the key, and a mismatch fails
		// construction, not each verification.
		if (! qk.b_2.b(publicKey, ((sk.a_2) sk.a_2.b(d()).iterator().next()).f())) {
			throw new f_2("Curve / public key parameters mismatch");
		}

		// Initialise
		replayChecker.e(defCritHeaders);
	}


	// Implements s_2
	@Override
	public boolean b(final q_2 header,
					 final byte[] signedContent,
					 final c_2 signature)
		throws f_2 {


		// An unsupported algorithm throws, while every later failure only returns false.
		p_2 alg = header.r();

		if (! c().contains(alg)) {
			throw new f_2(com.nimbusds.jose.crypto.impl.e_2.d(alg, c()));
		}

		// A header the checker rejects returns false before any signature work.
		if (! replayChecker.d(header)) {
			return false;
		}

		final byte[] sig = signature.a();

		// The raw signature length must equal q_2.a for the header algorithm; any other length
		// returns false without conversion.
		if (com.nimbusds.jose.crypto.impl.q_2.a(header.r()) != sig.length) {
			// Wrong signature length
			return false;
		}

		final byte[] derSig;

		try {
			// The signature is converted to derSig before verify; a conversion failure counts as
			// an invalid signature.
			derSig = com.nimbusds.jose.crypto.impl.q_2.e(sig);
		} catch (f_2 e) {
			// Abort, wrong format
			return false;
		}

		final Signature sig2 = com.nimbusds.jose.crypto.impl.q_2.b(alg, getJCAContext().a());

		try {
			sig2.initVerify(publicKey);
			sig2.update(signedContent);

			return sig2.verify(derSig);

		} catch (InvalidKeyException e) {
			// A key the Signature refuses throws, while a SignatureException only yields false.
			throw new f_2("Invalid EC public key: " + e.getMessage(), e);

		} catch (SignatureException e) {
			return false;
		}
	}
}
