// Stand-in for the app's backend (not the real service): administration audits, computed from the
// stub's data set: RGA divergence (stored category vs the stand-in rule table), coherence audit (the
// coherence rules, in the app's own DSL, run over every catalogue arm), Huon conflicts and the book
// (livre) audit of munitions.
package fr.pelnerex.stub

import fr.pelnerex.app.ApiClient
import fr.pelnerex.app.Coherence
import org.json.JSONObject

internal class StubAdmin(private val arms: StubArms, private val munitions: StubMunitions) {
    private val rules = Coherence.parseRules(ApiClient.toJson(mapOf("rules" to arms.coherenceRules)) as JSONObject)
    private val calibreIndex: Map<String, Map<String, Any?>> = arms.calibres.associate { c ->
        c.s("calibre")!!.lowercase().trim().replace(Regex("\\s+"), " ") to
            mapOf("percussion" to c["percussion"], "is_blanc" to (c["is_blanc"] == true), "is_chasse" to (c["is_chasse"] == true))
    }

    private class Divergence(val arm: J, val rga: String, val moteurCats: List<String>, val ruleIds: List<String>) {
        val moteur get() = moteurCats.joinToString("/")
    }

    /** Armes dont la catégorie RGA enregistrée n'est pas celle que donne le barème. */
    private fun divergences(): List<Divergence> = arms.arms.mapNotNull { a ->
        val rga = a.s("rga_category") ?: return@mapNotNull null
        val outs = arms.outcomes(a)
        val cats = outs.map { if (it.rule.nonClassee) "NC" else it.rule.category }.distinct()
        if (rga in cats) null else Divergence(a, rga, cats, outs.map { it.rule.id }.distinct())
    }.sortedBy { it.arm.s("canonical_name") }

    private fun finding(a: J, checkId: String, label: String, severity: String, message: String, suggestion: String, hint: String?) = mapOf(
        "arm_id" to a["id"], "arm_canonical_name" to a["canonical_name"], "arm_manufacturer" to a["manufacturer"], "check_id" to checkId,
        "check_label" to label, "severity" to severity, "message" to message, "suggestion" to suggestion, "rule_id_hint" to hint,
    )

    private fun findings(): List<J> = arms.arms.flatMap { a ->
        val variants = arms.variants(a)
        val byRules = Coherence.evaluate(rules, arms.profile(a), calibreIndex).map { f ->
            val rule = arms.coherenceRules.first { it["id"] == f.ruleId }
            val where = f.canonIndices.distinct().mapNotNull { variants.getOrNull(it)?.s("rga_id") }
            finding(a, f.ruleId, rule.s("label") ?: f.ruleId, f.severity,
                if (where.isEmpty()) f.message else f.message.removeSuffix(".") + " (variante ${where.joinToString(", ")}).",
                rule.s("suggestion").orEmpty(), f.ruleId)
        }
        val unknownCalibres = variants.filter { v -> v.s("calibre") != null && arms.calibre(v.s("calibre")) == null }.map { v ->
            finding(a, CALIBRE_INCONNU, "Calibre absent de l'index", "warning",
                "Le calibre « ${v["calibre"]} » (variante ${v["rga_id"]}) n'est pas dans l'index des calibres.",
                "Ajouter le calibre à l'index ou corriger la variante.", null)
        }
        byRules + unknownCalibres
    }

    private fun huonConflicts(): List<J> = munitions.munitions.flatMap { m ->
        m.huon.mapNotNull { (field, huon) ->
            val catalogue = m.profile[field]
            if (catalogue == null || huon == null || sameValue(catalogue, huon)) null
            else mapOf("munition_id" to m.id, "canonical_name" to m.name, "field" to field,
                "catalogue_value" to catalogue.toString(), "huon_value" to huon.toString())
        }
    }

    private fun livreAudit(onlySuspicious: Boolean): List<J> = munitions.munitions.filter { it.bookFields.isNotEmpty() }.map { m ->
        val p = m.profile
        val disagree = m.bookFields.filter { f -> m.huon[f] != null && p[f] != null && !sameValue(p[f], m.huon[f]) }
        val reasons = listOfNotNull(
            disagree.takeIf { it.isNotEmpty() }?.joinToString(", ", "Désaccord avec Huon : ") { f -> "$f (livre ${p[f]}, Huon ${m.huon[f]})" },
            "Longueur totale inférieure à la longueur de douille".takeIf { (p.num("longueur_totale_mm") ?: 999.0) < (p.num("longueur_douille_mm") ?: 0.0) },
            "Diamètre de balle improbable (plus de 25 mm)".takeIf { (p.num("diametre_balle_mm") ?: 0.0) > 25 && p["chasse_gauge"] == null },
        )
        mapOf("munition_id" to m.id, "canonical_name" to m.name, "munition_source" to m.sourceLabel, "book_fields" to m.bookFields.toList(),
            "image_urls" to munitions.imageUrls(m), "suspicious" to reasons.isNotEmpty(), "suspicious_reason" to reasons.joinToString(" ; ").ifEmpty { null })
    }.filter { !onlySuspicious || it["suspicious"] == true }

    fun register(r: Routes) = with(r) {
        get("/api/v1/admin/rga-divergence") { c ->
            c.admin()
            mapOf("buckets" to divergences().groupBy { it.rga to it.moteur }
                .map { (k, v) -> mapOf("rga" to k.first, "moteur" to k.second, "count" to v.size) }
                .sortedByDescending { it["count"] as Int })
        }
        get("/api/v1/admin/rga-divergence/bucket") { c ->
            c.admin()
            val list = divergences().filter { it.rga == c.q("rga") && it.moteur == c.q("moteur") }
            val size = minOf(c.q("page_size")?.toIntOrNull() ?: 20, arms.pageCap).coerceAtLeast(1)
            val pages = maxOf(1, (list.size + size - 1) / size)
            val page = (c.q("page")?.toIntOrNull() ?: 1).coerceIn(1, pages) // pages numérotées à partir de 1
            mapOf("rga" to c.q("rga"), "moteur" to c.q("moteur"), "total" to list.size, "page" to page, "total_pages" to pages,
                "arms" to list.drop((page - 1) * size).take(size).map { d ->
                    mapOf("arm_id" to d.arm["id"], "canonical_name" to d.arm["canonical_name"], "manufacturer" to d.arm["manufacturer"],
                        "rga_cat" to d.rga, "moteur_cats" to d.moteurCats, "matched_rule_ids" to d.ruleIds)
                })
        }
        get("/api/v1/admin/coherence-audit") { c ->
            c.admin()
            val all = findings()
            val checks = arms.coherenceRules.map { Triple(it.s("id")!!, it.s("label") ?: it.s("id")!!, it.s("severity") ?: "warning") } +
                Triple(CALIBRE_INCONNU, "Calibre absent de l'index", "warning")
            mapOf("checks" to checks.map { (id, label, severity) ->
                mapOf("check_id" to id, "label" to label, "severity" to severity, "count" to all.count { it["check_id"] == id })
            })
        }
        get("/api/v1/admin/coherence-audit/findings") { c ->
            c.admin()
            mapOf("findings" to findings().filter { it["check_id"] == c.q("check") }.take(c.q("limit")?.toIntOrNull() ?: 200))
        }
        get("/api/v1/admin/huon-conflicts") { c ->
            c.admin()
            mapOf("conflicts" to huonConflicts())
        }
        get("/api/v1/admin/livre-audit") { c ->
            c.admin()
            mapOf("entries" to livreAudit(c.q("only_suspicious") in setOf("1", "true")))
        }
    }

    private companion object {
        const val CALIBRE_INCONNU = "calibre_inconnu"
    }
}
