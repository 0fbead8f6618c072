package app.crypto;

import com.nimbusds.jose.crypto.impl.ContentCryptoProvider;
import com.nimbusds.jose.crypto.impl.CriticalHeaderParamsDeferral;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.util.Base64URL;

/**
 * Decrypter of JWE objects with a shared AES key.
 */
public class AesKwDecrypter extends com.nimbusds.jose.crypto.impl.DirectCryptoProvider implements JWEDecrypter {

    /**
     * Checks the JWE header before decryption.
     */
    private final CriticalHeaderParamsDeferral replayChecker = new CriticalHeaderParamsDeferral();

    /**
     * If {@code true}, skips the algorithm and encrypted key checks on
     * {@link #decrypt(JWEHeader, Base64URL, Base64URL, Base64URL, Base64URL) decryption}.
     */
    private final boolean skipHeaderChecks;


    /**
     * Creates a new decrypter.
     *
     * @param kek              The shared key.
     * @param skipHeaderChecks If {@code true}, skips the algorithm and
     *                         encrypted key checks on
     *                         {@link #decrypt(JWEHeader, Base64URL, Base64URL, Base64URL, Base64URL) decryption}.
     *
     * @throws KeyLengthException The passed in key was invalid.
     */
    public AesKwDecrypter(final SecretKey kek, final boolean skipHeaderChecks)
            throws KeyLengthException {

        // The key goes to the superclass; skipHeaderChecks is fixed for the life of the instance.
        super(kek);
        this.skipHeaderChecks = skipHeaderChecks;
    }


    /**
     * Creates a new decrypter that checks the algorithm and encrypted key.
     *
     * @param kek The shared key bytes, used as an AES key.
     *
     * @throws KeyLengthException The passed in key was invalid.
     */
    public AesKwDecrypter(final byte[] kek)
            throws KeyLengthException {

        // Raw bytes become an AES key, and skipHeaderChecks is false, so this constructor always runs
        // the algorithm and encrypted key checks.
        this(new SecretKeySpec(kek, "AES"), false);
    }


    @Override
    public byte[] decrypt(final JWEHeader header,
                    final Base64URL encryptedKey,
                    final Base64URL iv,
                    final Base64URL cipherText,
                    final Base64URL authTag)
            throws JOSEException {


        // When skipHeaderChecks is false, only the JWEAlgorithm.DIR algorithm is accepted and no encrypted key
        // may be present; when true, both checks are skipped.
        if (! skipHeaderChecks) {
            JWEAlgorithm alg = header.getAlgorithm();
            if (! alg.equals(JWEAlgorithm.DIR))
                throw new JOSEException(com.nimbusds.jose.crypto.impl.AlgorithmSupportMessage.unsupportedJWEAlgorithm(alg, SUPPORTED_ALGORITHMS));

            // Decryption below passes null for the encrypted key and uses getKey() directly, so a
            // present encrypted key is rejected.
            if (encryptedKey != null)
                throw new JOSEException("Unexpected present JWE encrypted key");
        }

        // The IV and the tag are required in every mode, and both are checked before the header
        // check or decryption runs.
        if (iv == null)
            throw new JOSEException("Unexpected present JWE initialization vector (IV)");

        if (authTag == null)
            throw new JOSEException("Missing JWE authentication tag");

        // Check the header before decrypting
        replayChecker.ensureHeaderPasses(header);

        return ContentCryptoProvider.decrypt(header, null, iv, cipherText, authTag, getKey(), getJCAContext());
    }
}
