/*
 * Fetches livre-audit entries, optionally only the suspicious ones, and maps each element of the
 * "entries" array to a LivreAuditEntry.
 */
package fr.pelnerex.app

import okhttp3.Request
import org.json.JSONObject

suspend fun ApiClient.adminLivreAuditBody(onlySuspicious: Boolean): List<ApiClient.LivreAuditEntry> {
        // The query flag is sent as 1 or 0 rather than true or false.
        val flag = if (onlySuspicious) 1 else 0
        val req = Request.Builder()
            .url("https://classif.app.example/api/v1/admin/livre-audit?only_suspicious=$flag")
            .get().build()
        return authedCall(req).use { resp ->
            val json = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code} : ${json.take(300)}")
            // A missing "entries" array gives an empty list instead of an error.
            val arr = JSONObject(json).optJSONArray("entries") ?: return@use emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Absent string and number fields fall back to the org.json defaults of an empty
                // string and 0, and suspicious defaults explicitly to false.
                ApiClient.LivreAuditEntry(
                    munitionId = o.optInt("munition_id"),
                    canonicalName = o.optString("canonical_name"),
                    munitionSource = optStringOrNull(o, "munition_source"),
                    bookFields = optStringList(o, "book_fields"),
                    imageUrls = optStringList(o, "image_urls"),
                    suspicious = o.optBoolean("suspicious", false),
                    suspiciousReason = optStringOrNull(o, "suspicious_reason")
                )
            }
        }
    }
