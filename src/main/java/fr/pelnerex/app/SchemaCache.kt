package fr.pelnerex.app

import android.content.Context

/**
 * Cache du dernier schéma wizard reçu (JSON brut), conservé dans des
 * `SharedPreferences` non chiffrées.
 */
class SchemaCache(context: Context) {
    /**
     * Shares the "pelnerex_cache" file with StringListCache; the application context keeps no
     * Activity alive.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("pelnerex_cache", Context.MODE_PRIVATE)

    /** Persiste le JSON brut du schéma (sérialisation faite par l'appelant). */
    fun save(json: String) {
        // apply() writes to disk asynchronously; a following load() still sees the value.
        prefs.edit().putString(KEY, json).apply()
    }

    /** Dernier schéma sauvegardé, ou null si aucun. */
    fun load(): String? = prefs.getString(KEY, null)

    private companion object {
        const val KEY = "wizard_schema_json"
    }
}
