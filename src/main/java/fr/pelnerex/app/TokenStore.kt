/*
 * Keeps session tokens, account email and role, and book import data in an encrypted preferences
 * file. Each value is a nullable property: the getter reads its key, and the setter writes the key
 * or removes it when given null. Writes use apply(), so later reads in the same process see them
 * at once while the disk write finishes in the background.
 */
package fr.pelnerex.app

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Stockage chiffré des tokens de session. */
class TokenStore(context: Context) {
    /**
     * The master key uses AES-256 GCM. Key names are encrypted deterministically with AES-256 SIV
     * so they can still be looked up by name, and values are encrypted with AES-256 GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        "pelnerex_tokens",
        MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS, null)
        set(v) = prefs.edit().run { if (v == null) remove(KEY_ACCESS) else putString(KEY_ACCESS, v) }.apply()

    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH, null)
        set(v) = prefs.edit().run { if (v == null) remove(KEY_REFRESH) else putString(KEY_REFRESH, v) }.apply()

    var userEmail: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(v) = prefs.edit().run { if (v == null) remove(KEY_EMAIL) else putString(KEY_EMAIL, v) }.apply()

    /** Rôle du compte connecté. */
    var userRole: String?
        get() = prefs.getString(KEY_ROLE, null)
        set(v) = prefs.edit().run { if (v == null) remove(KEY_ROLE) else putString(KEY_ROLE, v) }.apply()

    /** Libellé de la source du fonds importé, si présent. */
    var bookSourceLabel: String?
        get() = prefs.getString(KEY_BOOK_SOURCE, null)
        set(v) = prefs.edit().run { if (v == null) remove(KEY_BOOK_SOURCE) else putString(KEY_BOOK_SOURCE, v) }.apply()

    /** Session fonds import (JSON). */
    var bookSessionJson: String?
        get() = prefs.getString(KEY_BOOK_SESSION, null)
        set(v) = prefs.edit().run { if (v == null) remove(KEY_BOOK_SESSION) else putString(KEY_BOOK_SESSION, v) }.apply()

    /**
     * A null, empty or whitespace-only token counts as missing, so both tokens must be present.
     */
    val isLoggedIn: Boolean
        get() = !accessToken.isNullOrBlank() && !refreshToken.isNullOrBlank()

    /**
     * Removes only the two tokens, the email and the role; bookSourceLabel and bookSessionJson
     * stay stored.
     */
    fun clear() {
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).remove(KEY_EMAIL).remove(KEY_ROLE).apply()
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EMAIL = "email"
        const val KEY_ROLE = "user_role"
        const val KEY_BOOK_SOURCE = "book_source_label"
        const val KEY_BOOK_SESSION = "book_session_json"
    }
}
