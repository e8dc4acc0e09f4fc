package fr.pelnerex.app

import android.content.Context

import org.json.JSONArray

/**
 * Cache d'une liste de strings (stockée en JSON) avec durée de validité.
 */
class StringListCache(
    context: Context,
    private val key: String,
) {
    private val prefs = context.applicationContext
        .getSharedPreferences("pelnerex_cache", Context.MODE_PRIVATE)
    /**
     * The suffixes keep each list apart from other keys in the shared file.
     */
    private val keyList = "${key}_list"
    private val keyTimestamp = "${key}_fetched_at"

    /** Retourne la liste cachée si elle existe ET qu'elle est valide (< TTL). */
    fun get(): List<String>? {
        val raw = prefs.getString(keyList, null) ?: return null
        // A missing timestamp reads as 0, so the age is huge and the list counts as expired.
        val age = System.currentTimeMillis() - prefs.getLong(keyTimestamp, 0)
        // Beyond 604 800 000 ms the list is stale; a clock set backwards gives a negative age,
        // which stays valid.
        if (age > TTL_MILLIS) return null
        // Unparseable JSON yields null, exactly like a missing or expired entry.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }
        }.getOrNull()
    }

    /** Persiste une nouvelle liste avec l'horodatage courant. */
    fun put(list: List<String>) {
        // An empty list is stored as "[]" and read back as an empty list, not null.
        val arr = JSONArray()
        list.forEach(arr::put)
        prefs.edit()
            .putString(keyList, arr.toString())
            .putLong(keyTimestamp, System.currentTimeMillis())
            .apply()
    }

    /** Vide le cache. */
    fun clear() {
        prefs.edit().remove(keyList).remove(keyTimestamp).apply()
    }

    private companion object {
        /** TTL : 7 jours. Au-delà, la donnée est considérée périmée. */
        const val TTL_MILLIS = 7L * 24 * 60 * 60 * 1000
    }
}
