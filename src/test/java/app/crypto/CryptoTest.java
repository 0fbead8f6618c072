/*
 * Round-trips the app's JWE encrypters and JWS verifiers against Nimbus JOSE counterparts. Each
 * test builds an object, serializes it to compact form, parses it back and opens or verifies it
 * with the matching key. Wrong keys and tampered payloads must fail, and bad constructor input
 * must throw.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSASigner;

import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

/** The app's JWE and JWS calls: what one side makes, the other opens; tampering is refused. */
public class CryptoTest {

    /**
     * 16 bytes, which is the 128-bit key that dir with A128GCM uses directly as the content key.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void sharedKeyJweOpensWithTheSameKeyOnly() throws Exception {
        JWEObject jwe = new JWEObject(new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A128GCM), new Payload("pass 42"));
        jwe.encrypt(new AesKwEncrypter(KEY));
        // Decrypting a freshly parsed copy checks that the compact string alone carries everything
        // needed to open it.
        JWEObject opened = JWEObject.parse(jwe.serialize());
        opened.decrypt(new AesKwDecrypter(KEY));
        assertEquals("pass 42", opened.getPayload().toString());

        // A copy with one bit flipped in the first byte, so even a key differing in a single bit
        // must be refused.
        byte[] other = Arrays.copyOf(KEY, KEY.length);
        other[0] ^= 1;
        // The wrong key is expected to throw rather than return garbage, since GCM authenticates
        // the ciphertext.
        assertThrows(JOSEException.class, () -> JWEObject.parse(jwe.serialize()).decrypt(new AesKwDecrypter(other)));
        // a key whose length fits no content encryption is refused up front
        assertThrows(JOSEException.class, () -> new AesKwEncrypter(new byte[5]));
    }

    @Test
    public void rsaJweOpensWithThePrivateKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // 2048 bits. The encrypter wraps a fresh A256GCM content key with the public key, and only
        // the private key unwraps it.
        g.initialize(2048);
        KeyPair kp = g.generateKeyPair();
        JWEObject jwe = new JWEObject(new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM), new Payload("card"));
        jwe.encrypt(new RsaEncrypter((RSAPublicKey) kp.getPublic()));
        JWEObject opened = JWEObject.parse(jwe.serialize());
        opened.decrypt(new RSADecrypter(kp.getPrivate()));
        assertEquals("card", opened.getPayload().toString());
        // A null public key must be refused at construction with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new RsaEncrypter(null));
    }

    @Test
    public void signaturesVerifyAndTamperedOnesDoNot() throws Exception {
        // 37 bytes, or 296 bits, which clears the 256-bit minimum MACSigner enforces for HS256.
        byte[] secret = "a shared secret of at least 256 bits!".getBytes();
        JWSObject hmac = new JWSObject(new JWSHeader(JWSAlgorithm.HS256), new Payload("{\"n\":1}"));
        hmac.sign(new MACSigner(secret));
        assertTrue(JWSObject.parse(hmac.serialize()).verify(new HmacVerifier(secret)));
        // The tampered copy keeps the header and signature but swaps the payload, so a verifier
        // that checks the signature over both must return false.
        assertFalse(tampered(hmac).verify(new HmacVerifier(secret)));

        KeyPairGenerator rg = KeyPairGenerator.getInstance("RSA");
        rg.initialize(2048);
        KeyPair rsa = rg.generateKeyPair();
        JWSObject rs = new JWSObject(new JWSHeader(JWSAlgorithm.RS256), new Payload("{\"n\":2}"));
        rs.sign(new RSASSASigner(rsa.getPrivate()));
        assertTrue(JWSObject.parse(rs.serialize()).verify(new RsaVerifier((RSAPublicKey) rsa.getPublic())));
        assertFalse(tampered(rs).verify(new RsaVerifier((RSAPublicKey) rsa.getPublic())));

        KeyPairGenerator eg = KeyPairGenerator.getInstance("EC");
        // secp256r1 is the P-256 curve that ES256 requires.
        eg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ec = eg.generateKeyPair();
        JWSObject es = new JWSObject(new JWSHeader(JWSAlgorithm.ES256), new Payload("{\"n\":3}"));
        es.sign(new ECDSASigner((ECPrivateKey) ec.getPrivate()));
        assertTrue(JWSObject.parse(es.serialize()).verify(new EcdsaVerifier((ECPublicKey) ec.getPublic())));
        assertFalse(tampered(es).verify(new EcdsaVerifier((ECPublicKey) ec.getPublic())));
    }

    /** The same signature over another payload. */
    private static JWSObject tampered(JWSObject signed) throws Exception {
        // Compact JWS is header.payload.signature. The regex escapes the dot, which split would
        // otherwise read as any character.
        String[] parts = signed.serialize().split("\\.");
        // Base64url of a different JSON body, so only the middle part changes.
        String body = com.nimbusds.jose.util.Base64URL.encode("{\"n\":9}").toString();
        return JWSObject.parse(parts[0] + "." + body + "." + parts[2]);
    }
}
