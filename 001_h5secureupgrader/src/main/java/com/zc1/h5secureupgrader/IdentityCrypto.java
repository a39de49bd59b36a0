/*
 * Checks that a PKCS#8 EC private key lies on the P-256 curve and belongs to one of the
 * certificates in a DER chain. It also opens an identity payload sealed with RSA-OAEP and AES-GCM.
 * validate proves the key and certificate pairing by signing a fresh random challenge and
 * verifying the signature with each certificate's public key in turn. decrypt unwraps a 32-byte
 * AES key from a 256-byte RSA block, opens the GCM ciphertext with it, then wipes the key.
 */
package com.zc1.h5secureupgrader;

import java.io.ByteArrayInputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class IdentityCrypto {
    public static boolean validate(byte[] pkcs8PrivateKey, byte[] certificateChainDer) {
        try {
            // Size caps reject empty or oversized inputs before any parsing, so a 5000-byte key
            // returns false at once.
            if (pkcs8PrivateKey.length < 1 || pkcs8PrivateKey.length > 4096)
                return false;
            if (certificateChainDer.length < 1 || certificateChainDer.length > 65536)
                return false;
            PrivateKey privateKey = KeyFactory.getInstance("EC")
                    .generatePrivate(new PKCS8EncodedKeySpec(pkcs8PrivateKey));
            AlgorithmParameters p256Parameters = AlgorithmParameters.getInstance("EC");
            p256Parameters.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec privateParameters = ((ECPrivateKey) privateKey).getParams();
            ECParameterSpec curveParameters = p256Parameters.getParameterSpec(ECParameterSpec.class);
            // Order, curve and generator are compared with secp256r1 one by one, and a cofactor of
            // 1 is required, so a key on any other curve is refused.
            if (!privateParameters.getOrder().equals(curveParameters.getOrder())
                    || !privateParameters.getCurve().equals(curveParameters.getCurve())
                    || !privateParameters.getGenerator().equals(curveParameters.getGenerator())
                    || privateParameters.getCofactor() != 1)
                return false;
            // A new random challenge for each call means a valid signature shows the private key
            // itself matches the certificate key.
            byte[] challenge = new byte[32];
            new SecureRandom().nextBytes(challenge);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(privateKey);
            signer.update(challenge);
            byte[] signature = signer.sign();
            for (Certificate certificate : CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(certificateChainDer))) {
                // A certificate whose public key cannot verify this algorithm is skipped by the
                // inner catch, so later certificates are still tried, and the first match returns
                // true.
                try {
                    Signature verifier = Signature.getInstance("SHA256withECDSA");
                    verifier.initVerify(certificate.getPublicKey());
                    verifier.update(challenge);
                    if (verifier.verify(signature)) return true;
                } catch (GeneralSecurityException ignored) {}
            }
            // Also reached for an empty chain or when no certificate matches.
            return false;
        } catch (GeneralSecurityException ignored) {
            return false;
        }
    }

    public static byte[] decrypt(PrivateKey rsaPrivateKey, byte[] encryptedAesKey, byte[] nonce,
                          byte[] ciphertextAndTag, byte[] aad) throws Exception {
        // 256 bytes is one RSA-2048 block. 16 is the minimum because the 128-bit GCM tag is
        // appended, so 16 bytes decrypt to an empty plaintext.
        if (encryptedAesKey.length != 256 || nonce.length != 12
                || ciphertextAndTag.length < 16
                || ciphertextAndTag.length > 16384
                || aad.length > 4096)
            throw new SecurityException("invalid encrypted identity bounds");
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // OAEP uses SHA-256 as its digest and SHA-1 inside MGF1, and the sender must match both or
        // doFinal throws.
        rsa.init(Cipher.DECRYPT_MODE, rsaPrivateKey,
                new OAEPParameterSpec("SHA-256", "MGF1",
                        MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        byte[] aesKey = rsa.doFinal(encryptedAesKey);
        try {
            // The length check sits inside the try, so the finally still wipes a wrongly sized
            // key.
            if (aesKey.length != 32) throw new SecurityException("invalid identity key");
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new GCMParameterSpec(128, nonce));
            // AAD must be supplied before doFinal, and any change to it, the nonce or the tag
            // makes doFinal throw instead of returning data.
            gcm.updateAAD(aad);
            return gcm.doFinal(ciphertextAndTag);
        } finally {
            Arrays.fill(aesKey, (byte) 0);
        }
    }
}
