/*
 * Queries the Manufrance search endpoint through the authenticated client and maps each JSON
 * result to a ManufranceHit. The query is URL-encoded, the response is closed by use, and a
 * non-success status raises a RuntimeException quoting up to 300 body characters.
 */
package fr.pelnerex.app

import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

internal suspend fun searchManufranceHits(
    client: ApiClient,
    query: String,
    limit: Int,
): List<ApiClient.ManufranceHit> {
    val url = "https://classif.example/api/v1/manufrance/search?q=" +
        URLEncoder.encode(query, "UTF-8") + "&limit=" + limit
    val resp = client.authedCall(
        Request.Builder().url(url).get().build()
    )
    resp.use {
        val body = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code} : ${body.take(300)}")
        val json = JSONObject(body)
        // A missing or non-array results key yields an empty list rather than an error.
        val arr = json.optJSONArray("results") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ApiClient.ManufranceHit(
                pageNum = o.getInt("page_num"),
                snippet = o.optString("snippet", ""),
                gallicaUrl = o.getString("gallica_url"),
            )
        }
    }
}
