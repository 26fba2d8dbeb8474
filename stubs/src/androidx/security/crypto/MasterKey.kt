// Stand-in for androidx.security:security-crypto's MasterKey (see EncryptedSharedPreferences.kt):
// it only names the key; no key is made, since Robolectric has no AndroidKeyStore.
package androidx.security.crypto

import android.content.Context

class MasterKey private constructor(val alias: String, val keyScheme: KeyScheme) {
    enum class KeyScheme { AES256_GCM }

    class Builder(private val context: Context, private val alias: String = DEFAULT_MASTER_KEY_ALIAS) {
        private var scheme = KeyScheme.AES256_GCM
        fun setKeyScheme(keyScheme: KeyScheme): Builder = apply { scheme = keyScheme }
        fun build(): MasterKey = MasterKey(alias, scheme)
    }

    companion object {
        const val DEFAULT_MASTER_KEY_ALIAS = "_androidx_security_master_key_"
    }
}
