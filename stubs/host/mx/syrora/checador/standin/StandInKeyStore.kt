// STAND-IN for the Android keystore ("AndroidKeyStore" JCA provider), for tests on a plain JVM
// (Robolectric registers no such provider). It is not the real thing: keys are ordinary software
// keys kept in memory, with no hardware backing and no user-authentication rules.
// It offers only what the app and androidx.security-crypto/Tink call: KeyStore "AndroidKeyStore",
// KeyPairGenerator "EC" and KeyGenerator "AES", each driven by a KeyGenParameterSpec.
// The keys come from the JVM's other providers (SunEC or, under Robolectric, Conscrypt; AES keys
// are plain SecretKeySpecs), so Signature and Cipher work with them through those providers.
package mx.syrora.checador.standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object StandInKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android keystore (in-memory software keys)") {

    /** Registers this provider; calling it again changes nothing. */
    @JvmStatic
    fun install() {
        val current = Security.getProvider(name)
        if (current === this) return
        // A provider left by another Robolectric sandbox (another class loader) would see another
        // KeyGenParameterSpec class, so it is replaced by this one.
        if (current != null) Security.removeProvider(name)
        Security.addProvider(this)
    }

    /** One keystore entry: a private key with its public key, or a secret key. */
    private class KeyEntry(val key: Key, val publicKey: PublicKey?, val created: Date = Date()) {
        val certificate: Certificate? = publicKey?.let(::PublicKeyCertificate)
    }

    /** Entries live as long as this provider, shared by every KeyStore instance. */
    private val keyEntries = ConcurrentHashMap<String, KeyEntry>()

    /** The smallest certificate that carries a public key; it has no encoding and no signature. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("StandIn") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = throw CertificateEncodingException("stand-in certificate")
        override fun verify(key: PublicKey): Unit = unsupported()
        override fun verify(key: PublicKey, sigProvider: String?): Unit = unsupported()
        override fun toString() = "StandInCertificate(${key.algorithm})"
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keyEntries.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keyEntries[alias]?.key
        override fun engineGetCertificate(alias: String): Certificate? = keyEntries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = keyEntries[alias]?.created
        override fun engineDeleteEntry(alias: String) { keyEntries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keyEntries.keys.toList())
        override fun engineSize() = keyEntries.size
        override fun engineIsKeyEntry(alias: String) = keyEntries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            keyEntries.entries.firstOrNull { it.value.certificate === cert }?.key
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?): Unit = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?): Unit = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate): Unit = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?): Unit = unsupported()
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not offered by the stand-in keystore")

    private fun keyGenSpec(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
        params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("needs a KeyGenParameterSpec, got $params")

    /** KeyPairGenerator "EC": a software key pair on the spec's curve, stored under the spec's alias. */
    private class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = keyGenSpec(params)
            this.random = random
        }

        override fun initialize(keysize: Int, random: SecureRandom?): Unit = unsupported()

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            val curve = spec.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1")
            // The first other provider makes the pair: SunEC on a plain JVM, Conscrypt under
            // Robolectric (SunEC's generator cannot even be built there: it asks the first
            // provider's EC AlgorithmParameters, Conscrypt's, for a default curve and fails).
            val maker = Security.getProviders("KeyPairGenerator.EC").first { it.name != StandInKeyStore.name }
            val pair = java.security.KeyPairGenerator.getInstance("EC", maker).run {
                initialize(curve, random ?: SecureRandom())
                generateKeyPair()
            }
            keyEntries[spec.keystoreAlias] = KeyEntry(pair.private, pair.public)
            return pair
        }
    }

    /** KeyGenerator "AES": random key bytes of the spec's size (256 bits if unset), stored under its alias. */
    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = keyGenSpec(params)
            this.random = random
        }

        override fun engineInit(random: SecureRandom?): Unit = unsupported()

        override fun engineInit(keysize: Int, random: SecureRandom?): Unit = unsupported()

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            val bits = spec.keySize.takeIf { it > 0 } ?: 256
            val bytes = ByteArray(bits / 8).also((random ?: SecureRandom())::nextBytes)
            val key = SecretKeySpec(bytes, "AES")
            keyEntries[spec.keystoreAlias] = KeyEntry(key, null)
            return key
        }
    }

    /** A service made directly, without reflection (safe under Robolectric's class loaders). */
    private class StandInService(provider: Provider, type: String, algorithm: String, private val make: () -> Any) :
        Provider.Service(provider, type, algorithm, "${provider.javaClass.name}.$type.$algorithm", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    init {
        putService(StandInService(this, "KeyStore", "AndroidKeyStore") { Store() })
        putService(StandInService(this, "KeyPairGenerator", "EC") { EcGenerator() })
        putService(StandInService(this, "KeyGenerator", "AES") { AesGenerator() })
    }
}
