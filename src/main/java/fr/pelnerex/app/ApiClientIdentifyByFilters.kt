/*
 * Builds a GET query for the arms identify endpoint from the filters that are set, sends it
 * through authedCall on Dispatchers.IO and maps the JSON reply into an IdentifyResponse. Blank
 * strings and null numbers are left out, while limit and offset are always sent. A non-2xx status
 * becomes a RuntimeException; otherwise each results entry becomes an ArmGroup holding its Variant
 * list.
 */
package fr.pelnerex.app

import fr.pelnerex.app.ApiClient.ArmGroup
import fr.pelnerex.app.ApiClient.IdentifyFilters
import fr.pelnerex.app.ApiClient.IdentifyResponse
import fr.pelnerex.app.ApiClient.Variant
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Interrogation par filtres structurés.
 */
suspend fun ApiClient.identifyByFilters(
    filters: IdentifyFilters,
    limit: Int = 20,
    offset: Int
): IdentifyResponse = withContext(Dispatchers.IO) {
    // Pairs are added in a fixed order, and only the values are URL-encoded later, so the keys
    // must stay URL-safe literals.
    val params = buildList {
        if (!filters.armType.isNullOrBlank()) add("arm_type" to filters.armType)
        if (!filters.modeRepetition.isNullOrBlank()) add("mode_repetition" to filters.modeRepetition)
        if (!filters.percussion.isNullOrBlank()) add("percussion" to filters.percussion)
        if (!filters.canonType.isNullOrBlank()) add("canon_type" to filters.canonType)
        // Modele : mecanisme + manufacturer + calibre
        if (!filters.mecanisme.isNullOrBlank()) add("mecanisme" to filters.mecanisme)
        if (!filters.manufacturer.isNullOrBlank()) add("manufacturer" to filters.manufacturer)
        if (!filters.calibre.isNullOrBlank()) add("calibre" to filters.calibre)
        // Numeric bounds are sent whenever they are non-null, so a bound of 0 still filters;
        // toString turns 120 into canon_mm_min=120.
        filters.canonMmMin?.let { add("canon_mm_min" to it.toString()) }
        filters.canonMmMax?.let { add("canon_mm_max" to it.toString()) }
        filters.longueurTotaleMmMin?.let { add("longueur_totale_mm_min" to it.toString()) }
        filters.longueurTotaleMmMax?.let { add("longueur_totale_mm_max" to it.toString()) }
        filters.capaciteMin?.let { add("capacite_min" to it.toString()) }
        filters.capaciteMax?.let { add("capacite_max" to it.toString()) }
        if (!filters.query.isNullOrBlank()) add("query" to filters.query)
        add("limit" to limit.toString())
        add("offset" to offset.toString())
    }
    // URLEncoder uses form encoding, so a query of "Glock 17" is sent as query=Glock+17.
    val qs = params.joinToString("&") { (k, v) ->
        "${k}=${URLEncoder.encode(v, "UTF-8")}"
    }
    val req = Request.Builder()
        .url("https://api.service.example/api/v1/arms/identify?$qs")
        .get()
        .build()
    authedCall(req).use { res ->
        val text = res.body?.string() ?: ""
        if (!res.isSuccessful) throw RuntimeException("HTTP ${res.code} : ${text.take(300)}")
        // JSONObject throws JSONException when the text is not a JSON object, for instance an
        // empty body.
        val j = JSONObject(text)
        val groupsArr = j.optJSONArray("results")
        // A missing results array gives an empty group list instead of an error, and a missing
        // variants array does the same inside each group.
        val groups = groupsArr?.let { arr ->
            (0 until arr.length()).map { i ->
                val g = arr.getJSONObject(i)
                val varArr = g.optJSONArray("variants")
                val variants = varArr?.let { v ->
                    (0 until v.length()).map { k ->
                        val item = v.getJSONObject(k)
                        Variant(
                            armModelId = item.getInt("arm_model_id"),
                            rgaId = item.optStringOrNull("rga_id"),
                            calibre = item.optStringOrNull("calibre"),
                            canonMm = item.optIntOrNull("canon_mm"),
                            capacite = item.optIntOrNull("capacite")
                        )
                    }
                } ?: emptyList()
                ArmGroup(
                    armModelId = g.getInt("arm_model_id"),
                    canonicalName = g.getString("canonical_name"),
                    manufacturer = g.optStringOrNull("manufacturer"),
                    armType = g.optStringOrNull("arm_type"),
                    score = g.optDouble("score", 0.0),
                    variants = variants
                )
            }
        } ?: emptyList()
        IdentifyResponse(
            total = j.optInt("total", groups.size),
            groups = groups,
            calibreResolvedTo = j.optStringOrNull("calibre_resolved_to")
        )
    }
}
