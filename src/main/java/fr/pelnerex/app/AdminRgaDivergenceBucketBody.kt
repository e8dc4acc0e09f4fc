/*
 * Fetches one page of the divergence bucket keyed by an RGA category and a moteur category, maps
 * the "arms" array to RgaDivergentArm items, and wraps them with the paging fields from the JSON
 * root.
 */
package fr.pelnerex.app

import okhttp3.Request
import org.json.JSONObject

suspend fun ApiClient.adminRgaDivergenceBucketBody(
        rgaCat: String, moteurCat: String, page: Int, pageSize: Int
    ): ApiClient.RgaDivergenceBucketDetails {
        val enc = java.net.URLEncoder.encode(rgaCat, "UTF-8")
        val encM = java.net.URLEncoder.encode(moteurCat, "UTF-8")
        val url = "https://classif.app.example/api/v1/admin/rga-divergence/bucket?rga=$enc&moteur=$encM&page=$page&page_size=$pageSize"
        val req = Request.Builder().url(url).get().build()
        return authedCall(req).use { resp ->
            val json = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code} : ${json.take(300)}")
            val root = JSONObject(json)
            val armsArr = root.optJSONArray("arms")
            // A missing "arms" array gives an empty page rather than an error.
            val arms = if (armsArr == null) emptyList() else {
                (0 until armsArr.length()).map { i ->
                    val o = armsArr.getJSONObject(i)
                    // arm_id is read with getInt, so an element without it throws a JSONException
                    // and fails the whole call, unlike the optional fields.
                    ApiClient.RgaDivergentArm(
                        armId = o.getInt("arm_id"),
                        canonicalName = o.optString("canonical_name"),
                        manufacturer = optStringOrNull(o, "manufacturer"),
                        rgaCat = o.optString("rga_cat"),
                        moteurCats = optStringList(o, "moteur_cats"),
                        matchedRuleIds = optStringList(o, "matched_rule_ids")
                    )
                }
            }
            // When absent, page and total_pages default to 1 and total defaults to 0, so a reply
            // with no fields reads as a single empty page.
            ApiClient.RgaDivergenceBucketDetails(
                rgaCat = root.optString("rga"),
                moteurCat = root.optString("moteur"),
                total = root.optInt("total"),
                page = root.optInt("page", 1),
                totalPages = root.optInt("total_pages", 1),
                arms = arms
            )
        }
    }
