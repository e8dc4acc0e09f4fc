/*
 * Fetches ticket summaries from either the admin path or the user path and parses each array
 * element with parseTicketSummary.
 */
package fr.pelnerex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

suspend fun ApiClient.listTickets(all: Boolean): List<ApiClient.TicketSummary> = withContext(Dispatchers.IO) {
    // When all is true the admin path is used; when it is false the plain tickets path is used.
    val url = if (all) "https://api.service.example/api/v1/admin/tickets" else "https://api.service.example/api/v1/tickets"
    val req = Request.Builder().url(url).get().build()
    authedCall(req).use { res ->
        val text = res.body?.string().orEmpty()
        if (!res.isSuccessful) {
            throw RuntimeException("HTTP ${res.code} : ${text.take(300)}")
        }
        // The reply must be a top-level JSON array, because JSONArray throws otherwise.
        val arr = JSONArray(text)
        (0 until arr.length()).map { i -> parseTicketSummary(arr.getJSONObject(i)) }
    }
}
