/*
 * Encrypts and decrypts raw bytes as a pair of IV and ciphertext. The @Throws lists make these
 * checked exceptions visible to Java callers. SecretStore wraps both calls in runCatching, so any
 * of them becomes a null or false result there.
 */
package com.renralio.mob.data

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Seam over the cipher that seals stored secrets.
 */
interface SecretCipher {
    /** Returns (iv, ciphertext). */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * SecretStore Base64-encodes each half and joins them with a colon. The IV must therefore be
     * stored alongside the ciphertext for decrypt to work.
     */
    fun encrypt(plain: ByteArray): Pair<ByteArray, ByteArray>

    /**
     * Declares the same exception set as encrypt, so one handler covers both directions.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Expects the two halves in the order encrypt returned them. Any failure propagates to the
     * caller.
     */
    fun decrypt(iv: ByteArray, data: ByteArray): ByteArray
}
