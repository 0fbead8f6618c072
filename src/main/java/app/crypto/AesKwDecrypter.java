package app.crypto;

import com.nimbusds.jose.crypto.impl.l_2;
import com.nimbusds.jose.crypto.impl.m_2;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import mk.f_2;
import mk.i_2;
import mk.k_2;
import mk.u_2;

/**
 * Decrypter of JWE objects with a shared AES key.
 */
public class AesKwDecrypter extends com.nimbusds.jose.crypto.impl.o_2 implements k_2 {

    /**
     * Checks the JWE header before decryption.
     */
    private final m_2 replayChecker = new m_2();

    /**
     * If {@code true}, skips the algorithm and encrypted key checks on
     * {@link #a(mk.m_2, al.c_2, al.c_2, al.c_2, al.c_2) decryption}.
     */
    private final boolean strictHeader;


    /**
     * Creates a new decrypter.
     *
     * @param kek          The shared key.
     * @param strictHeader If {@code true}, skips the algorithm and
     *                     encrypted key checks on
     *                     {@link #a(mk.m_2, al.c_2, al.c_2, al.c_2, al.c_2) decryption}.
     *
     * @throws u_2 The passed in key was invalid.
     */
    public AesKwDecrypter(final SecretKey kek, final boolean strictHeader)
            throws u_2 {

        // The key goes to the superclass; strictHeader is fixed for the life of the instance.
        super(kek);
        this.strictHeader = strictHeader;
    }


    /**
     * Creates a new decrypter that checks the algorithm and encrypted key.
     *
     * @param kek The shared key bytes, used as an AES key.
     *
     * @throws u_2 The passed in key was invalid.
     */
    public AesKwDecrypter(final byte[] kek)
            throws u_2 {

        // Raw bytes become an AES key, and strictHeader is false, so this constructor always runs
        // the algorithm and encrypted key checks.
        this(new SecretKeySpec(kek, "AES"), false);
    }


    @Override
    public byte[] a(final mk.m_2 header,
                    final al.c_2 encryptedKey,
                    final al.c_2 iv,
                    final al.c_2 cipherText,
                    final al.c_2 authTag)
            throws f_2 {


        // When strictHeader is false, only the i_2.l algorithm is accepted and no encrypted key
        // may be present; when true, both checks are skipped.
        if (! strictHeader) {
            i_2 alg = header.r();
            if (! alg.equals(i_2.l))
                throw new f_2(com.nimbusds.jose.crypto.impl.e_2.c(alg, SUPPORTED_ALGORITHMS));

            // Decryption below passes null for the encrypted key and uses getKey() directly, so a
            // present encrypted key is rejected.
            if (encryptedKey != null)
                throw new f_2("Unexpected present JWE encrypted key");
        }

        // The IV and the tag are required in every mode, and both are checked before the header
        // check or decryption runs.
        if (iv == null)
            throw new f_2("Unexpected present JWE initialization vector (IV)");

        if (authTag == null)
            throw new f_2("Missing JWE authentication tag");

        // Check the header before decrypting
        replayChecker.a(header);

        return l_2.b(header, null, iv, cipherText, authTag, getKey(), getJCAContext());
    }
}
