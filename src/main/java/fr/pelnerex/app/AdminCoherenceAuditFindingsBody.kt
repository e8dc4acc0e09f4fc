/*
 * Fetches coherence-audit findings for one check, capped by limit, and maps each element of the
 * "findings" array to a CoherenceFinding; any non-2xx status throws with a 300-character excerpt
 * of the body.
 */
package fr.pelnerex.app

import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

suspend fun ApiClient.adminCoherenceAuditFindingsBody(checkId: String, limit: Int): List<ApiClient.CoherenceFinding> {
        // Encoding stops characters such as & or spaces in checkId from splitting the query
        // string; limit is sent unchanged.
        val encoded = URLEncoder.encode(checkId, "UTF-8")
        val req = Request.Builder()
            .url("https://classif.app.example/api/v1/admin/coherence-audit/findings?check=$encoded&limit=$limit")
            .get().build()
        return authedCall(req).use { resp ->
            val json = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code} : ${json.take(300)}")
            // A reply with no "findings" array yields an empty list, while a body that is not a
            // JSON object throws.
            val arr = JSONObject(json).optJSONArray("findings") ?: return@use emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                ApiClient.CoherenceFinding(
                    armId = o.optInt("arm_id"),
                    armCanonicalName = o.optString("arm_canonical_name"),
                    armManufacturer = optStringOrNull(o, "arm_manufacturer"),
                    checkId = o.optString("check_id"),
                    checkLabel = o.optString("check_label"),
                    severity = o.optString("severity"),
                    message = o.optString("message"),
                    suggestion = o.optString("suggestion"),
                    ruleIdHint = optStringOrNull(o, "rule_id_hint")
                )
            }
        }
    }
