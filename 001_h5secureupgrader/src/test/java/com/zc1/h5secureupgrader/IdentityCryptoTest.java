package com.zc1.h5secureupgrader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class IdentityCryptoTest {
    private static KeyPair ecKey(String curve) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(curve));
        return generator.generateKeyPair();
    }

    private static byte[] certificate(KeyPair key) throws Exception {
        X500Name name = new X500Name("CN=head unit");
        Date now = new Date();
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L),
                name, key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate()))
                .getEncoded();
    }

    @Test
    public void validateNeedsP256KeyWithItsCertificateInTheChain() throws Exception {
        KeyPair key = ecKey("secp256r1");
        byte[] other = certificate(ecKey("secp256r1"));
        ByteArrayOutputStream chain = new ByteArrayOutputStream();
        chain.write(other);
        chain.write(certificate(key));
        byte[] pkcs8 = key.getPrivate().getEncoded();
        assertTrue(IdentityCrypto.validate(pkcs8, chain.toByteArray()));
        assertFalse(IdentityCrypto.validate(pkcs8, other));
        KeyPair p384 = ecKey("secp384r1");
        assertFalse(IdentityCrypto.validate(p384.getPrivate().getEncoded(), certificate(p384)));
        assertFalse(IdentityCrypto.validate(new byte[0], other));
        assertFalse(IdentityCrypto.validate("garbage".getBytes(StandardCharsets.UTF_8), other));
    }

    @Test
    public void decryptOpensWrappedPayloadAndRejectsTampering() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rsa = generator.generateKeyPair();
        byte[] aesKey = new byte[32];
        byte[] nonce = new byte[12];
        aesKey[0] = 7;
        nonce[0] = 9;
        Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPPadding");
        wrap.init(Cipher.ENCRYPT_MODE, rsa.getPublic(), new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        byte[] wrapped = wrap.doFinal(aesKey);
        byte[] aad = "identity".getBytes(StandardCharsets.UTF_8);
        byte[] plain = "payload".getBytes(StandardCharsets.UTF_8);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, nonce));
        gcm.updateAAD(aad);
        byte[] sealed = gcm.doFinal(plain);

        assertArrayEquals(plain, IdentityCrypto.decrypt(rsa.getPrivate(), wrapped, nonce, sealed, aad));
        byte[] otherAad = "other".getBytes(StandardCharsets.UTF_8);
        assertThrows(GeneralSecurityException.class,
                () -> IdentityCrypto.decrypt(rsa.getPrivate(), wrapped, nonce, sealed, otherAad));
        byte[] badTag = sealed.clone();
        badTag[badTag.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class,
                () -> IdentityCrypto.decrypt(rsa.getPrivate(), wrapped, nonce, badTag, aad));
        assertThrows(SecurityException.class,
                () -> IdentityCrypto.decrypt(rsa.getPrivate(), wrapped, new byte[11], sealed, aad));
    }
}
