/*
 * Stand-in for the device's AndroidKeyStore (Robolectric has none): a JCA provider named
 * "AndroidKeyStore" with a KeyStore "AndroidKeyStore" and a KeyPairGenerator "EC" that takes the
 * KeyGenParameterSpec OtaAttest builds. The keys are real software EC keys, kept in memory under
 * their alias; there is no secure hardware behind them.
 */
package com.elvidor.studio.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

object StubKeyStore {
    const val NAME = "AndroidKeyStore"
    internal val keys = ConcurrentHashMap<String, KeyPair>()

    /** Puts a fresh provider at the end of the list, replacing one a previous run left. */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(
            object : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
                init {
                    put("KeyStore.$NAME", StubKeyStoreSpi::class.java.name)
                    put("KeyPairGenerator.EC", StubEcKeyPairGenerator::class.java.name)
                }
            },
        )
    }
}

/** The certificate the keystore hands out for a key: it carries the public key only. */
private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey(): PublicKey = key
    override fun getEncoded(): ByteArray = key.encoded
    override fun verify(key: PublicKey) = Unit
    override fun verify(key: PublicKey, sigProvider: String) = Unit
    override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
}

class StubKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = StubKeyStore.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
    override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { PublicKeyCertificate(it.public) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? =
        keys.entries.firstOrNull { it.value.public == cert.publicKey }?.key
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are made by the EC KeyPairGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are made by the EC KeyPairGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("no certificate entries")
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("the keystore is not stored")
}

class StubEcKeyPairGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("initialize with a KeyGenParameterSpec")

    override fun generateKeyPair(): KeyPair {
        val request = spec ?: throw IllegalStateException("not initialized")
        // The platform's own EC generator: this provider stands last in the list.
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(request.algorithmParameterSpec)
        return generator.generateKeyPair().also { StubKeyStore.keys[request.keystoreAlias] = it }
    }
}
