/*
 * Runs a munition search through the authenticated client and turns each JSON result into a
 * MunitionHit, throwing a RuntimeException on a non-success status.
 */
package fr.pelnerex.app

import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

internal suspend fun searchMunitionHits(
    client: ApiClient,
    query: String,
    limit: Int,
): List<ApiClient.MunitionHit> {
    // URL-encoding keeps spaces or ampersands in the query from breaking the query string; limit
    // is appended as a plain number.
    val url = "https://classif.example/api/v1/munitions/search?q=" +
        URLEncoder.encode(query, "UTF-8") + "&limit=" + limit
    val resp = client.authedCall(
        Request.Builder().url(url).get().build()
    )
    resp.use {
        val body = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code} : ${body.take(300)}")
        val json = JSONObject(body)
        val arr = json.optJSONArray("results") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // munition_id and canonical_name are required, and a JSONException is thrown if either
            // is absent. score defaults to 0.0, and diametre_mm becomes null when the key is
            // missing or holds JSON null.
            ApiClient.MunitionHit(
                munitionId = o.getInt("munition_id"),
                canonicalName = o.getString("canonical_name"),
                score = o.optDouble("score", 0.0),
                percussion = client.optStringOrNull(o, "percussion"),
                diametreMm = if (o.isNull("diametre_mm")) null else o.optDouble("diametre_mm"),
                chasseGauge = client.optStringOrNull(o, "chasse_gauge"),
                projectileType = client.optStringOrNull(o, "projectile_type"),
                classement = client.optStringOrNull(o, "classement"),
            )
        }
    }
}
