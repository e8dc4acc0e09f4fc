// Device stand-in, not app code: the Android keystore ("AndroidKeyStore" JCA provider) that the
// device gives TokenStore's EncryptedSharedPreferences, which Robolectric lacks. Installed by the
// tests and the start before MainActivity starts.
package fr.pelnerex.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * JVM stand-in for Android's "AndroidKeyStore" JCA provider (absent under Robolectric):
 * KeyStore.AndroidKeyStore + KeyGenerator.AES, keys kept in memory, crypto done by the JDK (SunJCE).
 * Enough for androidx.security.crypto MasterKey + EncryptedSharedPreferences (Tink).
 */
class FakeAndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "JDK-backed AndroidKeyStore stand-in for tests") {
    init {
        put("KeyStore.AndroidKeyStore", FakeKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", FakeAesKeyGeneratorSpi::class.java.name)
    }

    companion object {
        /**
         * Keys stay only in this JVM's memory, whereas Android's keystore keeps them on the device
         * across restarts.
         */
        val keys = ConcurrentHashMap<String, SecretKey>()

        @JvmStatic
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeAndroidKeyStoreProvider())
        }
    }
}

class FakeKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = FakeAndroidKeyStoreProvider.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Returns the time of the call rather than when the key was made, unlike Android's keystore,
     * which reports the entry's creation date.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

class FakeAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var size = 256
    override fun engineInit(random: SecureRandom?) {}
    override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        // The spec's purposes, block modes and paddings are ignored here, while Android's keystore
        // restricts the key to them.
        val spec = params as KeyGenParameterSpec
        alias = spec.keystoreAlias
        if (spec.keySize > 0) size = spec.keySize
    }
    override fun engineGenerateKey(): SecretKey {
        val gen = KeyGenerator.getInstance("AES", "SunJCE")
        gen.init(size)
        val key = gen.generateKey()
        alias?.let { FakeAndroidKeyStoreProvider.keys[it] = key }
        return key
    }
}
