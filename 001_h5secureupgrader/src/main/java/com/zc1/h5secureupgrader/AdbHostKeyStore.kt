/*
 * Keeps one RSA key pair for ADB host authentication, stored as PKCS#8 and X.509 DER files in the
 * app's files directory. Both public methods go through keyPair(). It loads the stored pair, or
 * generates a 2048-bit pair and writes both files when either file is missing or unreadable.
 * signToken signs a 20-byte AUTH token with the private key. adbPublicKey packs the public key
 * into a binary block and returns it as the textual ADB public-key line.
 */
package com.zc1.h5secureupgrader

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * ADB host key.
 *
 * The key pair is kept in App-private storage; loading and generation are serialized by [keyLock].
 * The returned public key uses the textual Android ADB authorized-key line format.
 */
internal class AdbHostKeyStore(private val context: Context) {
    private val keyLock = Object()

    @Throws(IOException::class, GeneralSecurityException::class)
    fun signToken(token: ByteArray): ByteArray {
        // Only 20-byte tokens are accepted; any other size throws IllegalArgumentException before
        // the key is loaded.
        require(token.size == 20) { "invalid ADB AUTH token" }
        val key = keyPair().private
        // The signed bytes are the fixed prefix followed by the token, 15 + 20 = 35 bytes; no
        // hashing happens here, so the token is signed as given.
        val digest = SHA1_DIGEST_INFO_PREFIX + token
        // If NONEwithRSA is unavailable or throws, the same 35 bytes go through a PKCS#1-padded
        // RSA operation with the private key instead.
        return runCatching {
            Signature.getInstance("NONEwithRSA").run {
                initSign(key)
                update(digest)
                sign()
            }
        }.getOrElse {
            Cipher.getInstance("RSA/ECB/PKCS1Padding")
                .apply { init(Cipher.ENCRYPT_MODE, key) }
                .doFinal(digest)
        }
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    fun adbPublicKey(): ByteArray {
        val public = keyPair().public as RSAPublicKey
        val n = public.modulus
        val bit32 = BigInteger.ONE.shiftLeft(32)
        val mask32 = bit32.subtract(BigInteger.ONE)
        // n0inv is the negated inverse of n's lowest 32 bits modulo 2^32: the inverse is
        // subtracted from 2^32 and masked, so an inverse of 1 gives 0xFFFFFFFF.
        val n0inv = bit32
            .subtract(n.and(mask32).modInverse(bit32))
            .and(mask32)
        // rr is 2^4096 mod n, the square of 2^2048 reduced by the 2048-bit modulus.
        val rr = BigInteger.ONE.shiftLeft(4096).mod(n)
        // Holds two ints, two 256-byte little-endian numbers and the exponent int: 4 + 4 + 256 +
        // 256 + 4 = 524 bytes, all little-endian.
        val binary = ByteBuffer.allocate(524)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(ANDROID_ADB_RSA_WORDS)
            .putInt(n0inv.toInt())
            .put(toLittleEndian(n, ANDROID_ADB_RSA_BYTES))
            .put(toLittleEndian(rr, ANDROID_ADB_RSA_BYTES))
            .putInt(public.publicExponent.toInt())
            .array()
        // The Base64 text is followed by a space, the comment and a trailing NUL character.
        val encoded = Base64.encodeToString(binary, Base64.NO_WRAP) + " $ADB_USER_KEY_COMMENT\u0000"
        return encoded.toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * The lock makes concurrent first calls share one pair, so they don't each generate and write
     * their own.
     */
    private fun keyPair(): KeyPair = synchronized(keyLock) {
        val privateFile = File(context.filesDir, PRIVATE_KEY_PATH)
        val publicFile = File(context.filesDir, PUBLIC_KEY_PATH)
        val loaded = if (privateFile.isFile && publicFile.isFile) {
            // Any read or parse failure yields null, which leads to a fresh pair that overwrites
            // both files, so the public key changes.
            runCatching {
                val factory = KeyFactory.getInstance("RSA")
                val priv = factory.generatePrivate(PKCS8EncodedKeySpec(privateFile.readBytes()))
                val pub = factory.generatePublic(X509EncodedKeySpec(publicFile.readBytes()))
                KeyPair(pub, priv)
            }.getOrNull()
        } else null
        loaded ?: KeyPairGenerator.getInstance("RSA").run {
            // 256 * 8 gives a 2048-bit modulus, matching the 256-byte fields written by
            // adbPublicKey.
            initialize(ANDROID_ADB_RSA_BYTES * 8)
            generateKeyPair().also { generated ->
                writePrivateFile(privateFile, generated.private)
                writePrivateFile(publicFile, generated.public.encoded)
            }
        }
    }

    private fun writePrivateFile(file: File, key: PrivateKey) {
        writePrivateFile(file, key.encoded)
    }

    /**
     * Bytes go to a .tmp sibling and are synced to disk before they replace the target. The old
     * file is deleted first, and a failed delete or rename throws IllegalStateException.
     */
    private fun writePrivateFile(file: File, bytes: ByteArray) {
        val temporary = File(file.parentFile, "${file.name}.tmp")
        FileOutputStream(temporary).use { stream ->
            stream.write(bytes)
            stream.fd.sync()
        }
        if (file.exists() && !file.delete()) {
            throw IllegalStateException("cannot replace ADB host key")
        }
        if (!temporary.renameTo(file)) {
            throw IllegalStateException("cannot persist ADB host key")
        }
    }

    /**
     * Copies the lowest byteLength bytes in reverse order. An extra leading sign byte from
     * toByteArray is dropped, and shorter values are zero-padded at the high end.
     */
    private fun toLittleEndian(value: BigInteger, byteLength: Int): ByteArray {
        val bigEndian = value.toByteArray()
        val output = ByteArray(byteLength)
        val count = minOf(byteLength, bigEndian.size)
        for (index in 0 until count) {
            output[index] = bigEndian[bigEndian.size - 1 - index]
        }
        return output
    }

    companion object {
        private const val PRIVATE_KEY_PATH = "adb_host_private_v1.pk8"
        private const val PUBLIC_KEY_PATH = "adb_host_public_v1.der"
        private const val ANDROID_ADB_RSA_WORDS = 64
        private const val ANDROID_ADB_RSA_BYTES = 256
        private const val ADB_USER_KEY_COMMENT = "h5-carlife-upgrader@android"
        private val SHA1_DIGEST_INFO_PREFIX = byteArrayOf(
            0x30,
            0x21,
            0x30,
            0x09,
            0x06,
            0x05,
            0x2b,
            0x0e,
            0x03,
            0x02,
            0x1a,
            0x05,
            0x00,
            0x04,
            0x14,
        )
    }
}
