package com.elvidor.studio

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * The private key is an ECDSA P-256 signing key generated inside the AndroidKeyStore;
 * only its public X/Y coordinates and raw signatures are handed out.
 */
object OtaAttest {
    private const val ALIAS = "RtsNativeAndroidOtaAttestKey"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /**
     * Each coordinate is exactly 32 bytes, big-endian.
     */
    data class PublicKey(val x: ByteArray, val y: ByteArray)

    /** Creates the keystore key on first use; returns the 32/32-byte big-endian X/Y. */
    fun getOrCreatePublicKey(): PublicKey {
        val ks = keyStore()
        if (!ks.containsAlias(ALIAS)) createKey()
        val cert: Certificate = ks.getCertificate(ALIAS)
        /**
         * The keystore exposes the public key only through the certificate stored under the alias.
         */
        val ec = cert.publicKey as ECPublicKey
        return PublicKey(unsigned32(ec.w.affineX), unsigned32(ec.w.affineY))
    }

    fun publicKeyBase64(): Pair<String, String> {
        val pk = getOrCreatePublicKey()
        return b64(pk.x) to b64(pk.y)
    }

    data class SignResult(val ok: Boolean, val signature: ByteArray = ByteArray(0), val error: String = "")

    /** ECDSA-SHA256 over [challenge]; signature is raw 64-byte R||S (P-256). */
    fun sign(challenge: ByteArray): SignResult = try {
        /**
         * Creates the key first, so the lookup below finds it on the very first call.
         */
        getOrCreatePublicKey() // ensure exists
        val ks = keyStore()
        val priv = ks.getKey(ALIAS, null) as PrivateKey
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(priv)
        sig.update(challenge)
        /**
         * The JCA signer returns a DER-encoded signature, converted to raw R||S below.
         */
        val der = sig.sign()
        SignResult(true, derToRawP256(der))
    } catch (e: Exception) {
        // Every failure comes back as ok=false with a message rather than as an exception.
        SignResult(false, error = e.message ?: "signing failed")
    }

    private fun createKey() {
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        kpg.initialize(
            KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build()
        )
        kpg.generateKeyPair()
        Log.i("RTS-OTA", "created AndroidKeyStore ECDSA P-256 key")
    }

    /**
     * The AndroidKeyStore must be loaded before use and takes no input stream.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    // Left-pad BigInteger coordinate to exactly 32 bytes.
    internal fun unsigned32(n: BigInteger): ByteArray {
        val raw = n.toByteArray() // may carry a leading 0x00 sign byte, or be short
        val out = ByteArray(32)
        when {
            raw.size == 32 -> return raw
            // toByteArray adds a leading 0x00 when the top bit is set, giving 33 bytes.
            raw.size == 33 && raw[0].toInt() == 0 -> System.arraycopy(raw, 1, out, 0, 32)
            raw.size < 32 -> System.arraycopy(raw, 0, out, 32 - raw.size, raw.size)
            else -> System.arraycopy(raw, raw.size - 32, out, 0, 32) // oversized: take last 32
        }
        return out
    }

    /** DER (SEQUENCE{INTEGER r, INTEGER s}) -> raw 64-byte R||S for P-256. */
    internal fun derToRawP256(der: ByteArray): ByteArray {
        // Already raw? (64 bytes)
        if (der.size == 64) return der
        require(der[0].toInt() == 0x30) { "not a DER sequence" }
        var i = 2
        // A long-form length byte such as 0x81 means one more length byte follows, so r starts at
        // index 3.
        if ((der[1].toInt() and 0x80) != 0) i = 2 + (der[1].toInt() and 0x7F)
        require(der[i++].toInt() == 0x02) { "missing r" }; val rLen = der[i++].toInt() and 0xFF
        val r = der.copyOfRange(i, i + rLen); i += rLen
        require(der[i++].toInt() == 0x02) { "missing s" }; val sLen = der[i++].toInt() and 0xFF
        val s = der.copyOfRange(i, i + sLen)
        // Reads r and s as positive magnitudes, so a 33-byte DER integer loses its 0x00 pad in
        // unsigned32.
        val rb = unsigned32(BigInteger(1, r))
        val sb = unsigned32(BigInteger(1, s))
        return rb + sb
    }
}
