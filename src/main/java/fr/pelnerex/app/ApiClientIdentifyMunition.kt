/*
 * Queries the munitions identify endpoint and turns its JSON reply into a
 * MunitionIdentifyResponse. The URL starts with limit and offset, then the local addKv helper
 * appends each filter that is set before the request goes through authedCall on Dispatchers.IO. A
 * non-2xx status raises a RuntimeException quoting the body; otherwise each results entry becomes
 * a MunitionIdentifyHit.
 */
package fr.pelnerex.app

import fr.pelnerex.app.ApiClient.MunitionIdentifyFilters
import fr.pelnerex.app.ApiClient.MunitionIdentifyHit
import fr.pelnerex.app.ApiClient.MunitionIdentifyResponse
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

// --- /munitions/identify -----------------------------------------------------

/**
 * Interroge l'identification cote munitions.
 */
suspend fun ApiClient.identifyMunition(
    limit: Int,
    offset: Int,
    filters: MunitionIdentifyFilters
): MunitionIdentifyResponse = withContext(Dispatchers.IO) {
    val sb = StringBuilder("https://api.service.example/api/v1/munitions/identify")
    // Limit and offset are always present and, as Ints, need no encoding, so addKv can always
    // prefix its pairs with '&'.
    sb.append("?limit=$limit&offset=$offset")
    // Ajoute le parametre seulement s'il est renseigne et non vide
    fun addKv(key: String, v: Any?) {
        // Null and blank values are skipped. Other values go through toString, so a Double bound
        // of 9.0 is sent as diametre_mm_min=9.0 and a numeric 0 is still sent.
        if (v == null) return
        val s = v.toString()
        if (s.isBlank()) return
        sb.append('&').append(key).append('=').append(URLEncoder.encode(s, "UTF-8"))
    }
    addKv("percussion", filters.percussion)
    addKv("projectile_type", filters.projectileType)
    addKv("chasse_gauge", filters.chasseGauge)
    addKv("etui_type", filters.etuiType)
    addKv("diametre_mm_min", filters.diametreMmMin)
    addKv("diametre_mm_max", filters.diametreMmMax)
    addKv("longueur_douille_mm_min", filters.longueurDouilleMmMin)
    addKv("longueur_douille_mm_max", filters.longueurDouilleMmMax)
    addKv("energie_j_typique_min", filters.energieJTypiqueMin)
    addKv("energie_j_typique_max", filters.energieJTypiqueMax)
    addKv("query", filters.query)

    val req = Request.Builder().url(sb.toString()).get().build()
    authedCall(req).use { res ->
        val text = res.body?.string() ?: ""
        if (!res.isSuccessful) throw RuntimeException("HTTP ${res.code} : ${text.take(300)}")
        val j = JSONObject(text)
        val arr = j.optJSONArray("results")
        val results = arr?.let { a ->
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                MunitionIdentifyHit(
                    munitionId = o.getInt("munition_id"),
                    canonicalName = o.getString("canonical_name"),
                    score = o.optInt("score", 0),
                    percussion = o.optStringOrNull("percussion"),
                    diametreMm = if (o.isNull("diametre_mm")) null else o.optDouble("diametre_mm"),
                    longueurDouilleMm = if (o.isNull("longueur_douille_mm")) null else o.optDouble("longueur_douille_mm"),
                    projectileType = o.optStringOrNull("projectile_type"),
                    chasseGauge = o.optStringOrNull("chasse_gauge"),
                    etuiType = o.optStringOrNull("etui_type"),
                    energieJTypique = if (o.isNull("energie_j_typique")) null else o.optInt("energie_j_typique"),
                    classementCsi = o.optStringOrNull("classement_csi")
                )
            }
        } ?: emptyList()
        // If the reply omits total, total falls back to the number of parsed hits.
        MunitionIdentifyResponse(total = j.optInt("total", results.size), results = results)
    }
}
