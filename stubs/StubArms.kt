// Stand-in for the app's backend (not the real service): arms catalogue (search, identification by
// filters, detail, classification through the stand-in rule table), the wizard's reference data
// (schema, coherence rules, relevant fields, nominative options) and a plain stand-in for the photo
// AI (perceptual hash against the reference images of stubs/data/images).
package fr.pelnerex.stub

import fr.pelnerex.app.WizardSchemaData
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO

/** Empreinte « average hash » 8×8 par canal (R, G, B) : 192 bits ; null si l'image ne se lit pas. */
internal object PHash {
    fun of(bytes: ByteArray): BooleanArray? {
        val img: BufferedImage = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
        val sums = Array(3) { DoubleArray(64) }
        val counts = IntArray(64)
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val cell = (y * 8 / img.height) * 8 + x * 8 / img.width
            val rgb = img.getRGB(x, y)
            for (ch in 0 until 3) sums[ch][cell] += ((rgb shr (16 - 8 * ch)) and 0xff).toDouble()
            counts[cell]++
        }
        val bits = BooleanArray(192)
        for (ch in 0 until 3) {
            val cells = DoubleArray(64) { sums[ch][it] / maxOf(1, counts[it]) }
            val mean = cells.average()
            // Un canal presque uniforme ne porte pas de forme : tous ses bits restent à 0.
            if (cells.max() - cells.min() >= 40) for (k in 0 until 64) bits[ch * 64 + k] = cells[k] > mean
        }
        return bits
    }

    fun distance(a: BooleanArray, b: BooleanArray) = a.indices.count { a[it] != b[it] }

    /** Références les plus proches de [bytes] (distance ≤ 16), la meilleure d'abord. */
    fun <T> matches(bytes: ByteArray, refs: List<Pair<T, BooleanArray>>): List<Pair<T, Int>> {
        val h = of(bytes) ?: return emptyList()
        return refs.map { it.first to distance(h, it.second) }.filter { it.second <= 16 }.sortedBy { it.second }
    }

    fun confidence(distance: Int) = if (distance <= 6) "high" else "medium"
}

internal class StubArms(dir: File, private val base: () -> String) {
    private val calibresFile = readJson(dir, "calibres.json")
    val calibres: List<J> = calibresFile["calibres"].maps()
    val arms: List<J> = readJson(dir, "arms.json")["arms"].maps()
    val coherenceRules: List<J> = readJson(dir, "coherence_rules.json")["rules"].maps()
    private val manufacturers = readJson(dir, "manufacturers.json")["manufacturers"].maps().mapNotNull { it.s("name") }
    private val photos = arms.mapNotNull { a -> a.s("image")?.let { a to PHash.of(File(dir, "images/$it").readBytes())!! } }
    /** Taille de page plafonnée (pelnerex.stub.pageSize, 8 par défaut) pour que la pagination serve avec peu de données. */
    val pageCap = System.getProperty("pelnerex.stub.pageSize")?.toIntOrNull() ?: 8

    fun arm(id: Int) = arms.firstOrNull { it["id"] == id } ?: throw HttpError(404, "Arme inconnue : $id")
    fun calibre(name: String?): J? = name?.let { n -> calibres.firstOrNull { fold(it.s("calibre")!!) == fold(n) } }
    fun variants(a: J) = a["variants"].maps()
    fun imageUrl(a: J) = a.s("image")?.let { "${base()}/images/$it" }
    private fun percussionOf(v: J) = v.s("percussion") ?: calibre(v.s("calibre"))?.s("percussion")

    /** Profil d'une arme du catalogue, aux noms des critères du wizard. */
    fun profile(a: J): J {
        val vs = variants(a)
        return linkedMapOf(
            "arm_type" to a["arm_type"], "mode_repetition" to a["mode_repetition"], "mecanisme" to a["mecanisme"],
            "systeme_alimentation" to a["systeme_alimentation"], "longueur_totale_mm" to a["longueur_totale_mm"],
            "annee_modele" to a["annee_modele"], "arm_category_functionnelle" to a["arm_category_functionnelle"],
            "capacite_magasin" to vs.mapNotNull { it["capacite"] }.distinct().singleOrNull(), // variantes divergentes : inconnue
            "canons" to vs.map { v ->
                mapOf("calibre" to v["calibre"], "percussion" to percussionOf(v), "canon_type" to a["canon_type"], "canon_mm" to v["canon_mm"])
                    .filterValues { it != null }
            },
        ).filterValues { it != null }
    }

    /** Faits lus par le barème : profil + type d'objet + ce que dit l'index des calibres. */
    fun facts(kind: String?, profile: J, hints: J = emptyMap()): J {
        val f = HashMap<String, Any?>()
        (hints + profile).forEach { (k, v) -> if (v != null && !(v is String && v.isBlank())) f[k] = v }
        val canons = profile["canons"].maps()
        val cals = canons.mapNotNull { calibre(it.s("calibre")) }
        f["kind"] = kind?.takeIf { it.isNotBlank() } ?: when (profile["arm_type"]) {
            "pistolet", "revolver" -> "poing"
            "carabine", "fusil" -> "epaule"
            else -> null
        }
        canons.firstNotNullOfOrNull { it.s("percussion") ?: calibre(it.s("calibre"))?.s("percussion") }?.let { f["percussion"] = it }
        if (cals.any { it["is_blanc"] == true }) f["is_blanc"] = true
        if (f["arm_category_functionnelle"] == null) cals.firstNotNullOfOrNull { it.s("arm_category_functionnelle") }?.let { f["arm_category_functionnelle"] = it }
        // Capacité lue par le barème : celle du magasin, à défaut celle du chargeur monté.
        (profile.num("capacite_magasin") ?: profile.num("capacite_chargeur_monte"))?.let { f["capacite_magasin"] = it }
        return f
    }

    fun outcomes(a: J, overrides: J = emptyMap()) = ARM_RULES.run(facts(a.s("kind"), profile(a) + ("modele" to a["canonical_name"]) + overrides))

    private fun classification(id: Any?, name: String, legalDate: String?, outs: List<Outcome>): J {
        val (scenarios, distinguishing) = armScenarios(outs, legalDate)
        return mapOf("arm_model_id" to id, "arm_model_name" to name, "legal_date" to (legalDate ?: LocalDate.now().toString()),
            "scenarios" to scenarios, "distinguishing_criteria" to distinguishing)
    }

    fun group(a: J, vs: List<J> = variants(a), score: Double = 1.0) = mapOf(
        "arm_model_id" to a["id"], "canonical_name" to a["canonical_name"], "manufacturer" to a["manufacturer"],
        "arm_type" to a["arm_type"], "score" to score,
        "variants" to vs.map { v ->
            mapOf("arm_model_id" to a["id"], "rga_id" to v["rga_id"], "calibre" to v["calibre"], "canon_mm" to v["canon_mm"], "capacite" to v["capacite"])
        },
    )

    private fun haystack(a: J) = words(listOf(a["canonical_name"], a["manufacturer"], a["aliases"].strings().joinToString(" "),
        variants(a).joinToString(" ") { it.s("calibre").orEmpty() }).joinToString(" "))

    private fun matchesText(a: J, q: String): Boolean = matchesWords(haystack(a), q)

    /** Calibres connus (index + variantes) dont un mot commence la saisie (« 9 mm », « 9mm », « parabellum »…). */
    private fun resolveCalibre(input: String): List<String> {
        val key = words(input).joinToString("")
        val all = (calibres.mapNotNull { it.s("calibre") } + arms.flatMap { variants(it) }.mapNotNull { it.s("calibre") }).distinct()
        return all.filter { cal -> words(cal).let { w -> w.indices.any { i -> w.drop(i).joinToString("").startsWith(key) } } }
    }

    private fun identify(c: Call): J {
        val cals = c.q("calibre")?.let { resolveCalibre(it) }
        val variantFilter = listOf("calibre", "percussion", "canon_mm_min", "canon_mm_max", "capacite_min", "capacite_max").any { c.q(it) != null }
        val groups = arms.filter { a ->
            listOf("arm_type", "mode_repetition", "canon_type", "mecanisme").all { k -> c.q(k) == null || a[k] == c.q(k) } &&
                (c.q("manufacturer") == null || fold(a.s("manufacturer").orEmpty()).contains(fold(c.q("manufacturer")!!))) &&
                inRange(a.num("longueur_totale_mm"), c.q("longueur_totale_mm_min"), c.q("longueur_totale_mm_max")) &&
                (c.q("query") == null || matchesText(a, c.q("query")!!))
        }.mapNotNull { a ->
            val vs = variants(a).filter { v ->
                (cals == null || v.s("calibre") in cals) && (c.q("percussion") == null || percussionOf(v) == c.q("percussion")) &&
                    inRange(v.num("canon_mm"), c.q("canon_mm_min"), c.q("canon_mm_max")) &&
                    inRange(v.num("capacite"), c.q("capacite_min"), c.q("capacite_max"))
            }
            if (variantFilter && vs.isEmpty()) null else group(a, vs)
        }.sortedBy { it["canonical_name"] as String }
        val limit = minOf(c.q("limit")?.toIntOrNull() ?: 20, pageCap)
        val offset = c.q("offset")?.toIntOrNull() ?: 0
        return mapOf("total" to groups.size, "results" to groups.drop(offset).take(limit),
            "calibre_resolved_to" to cals?.singleOrNull()?.takeIf { it != c.q("calibre") })
    }

    // ─── Wizard ────────────────────────────────────────────────────────────────

    /** Critère émis → ids des champs du schéma qui l'émettent. */
    private val criterionFields: Map<String, List<String>> = WizardSchemaData.schema["sections"].maps().flatMap { s -> s["fields"].maps() }
        .flatMap { f -> f["widget"].asMap()["controls"].maps().mapNotNull { it["emits"].asMap().s("criterion") }.map { it to f.s("id")!! } }
        .groupBy({ it.first }, { it.second })
    private val allFieldIds = WizardSchemaData.schema["sections"].maps().flatMap { s -> s["fields"].maps().mapNotNull { it.s("id") } }.distinct()

    /** Champs dont le barème lit le critère pour ces réponses (tous pour les types qu'il ne détaille pas). */
    private fun relevantFields(b: J): List<String> {
        val kind = b.s("kind") ?: return allFieldIds
        if (kind !in setOf("poing", "epaule", "lanceur_pression")) return allFieldIds
        val reads = HashSet<String>()
        ARM_RULES.run(facts(kind, b - "kind"), reads)
        if (kind != "lanceur_pression") reads += "arm_type"
        return reads.flatMap { criterionFields[it].orEmpty() }.distinct()
    }

    private fun nominativeOptions(c: Call): List<J> {
        val kind = c.q("kind") ?: return emptyList()
        val filters = listOf("sous_type" to "arm_type", "mode_repetition" to "mode_repetition", "mecanisme" to "mecanisme",
            "categorie" to "arm_category_functionnelle", "blanche_main" to "blanche_main")
        return arms.filter { a -> a["kind"] == kind && filters.all { (q, k) -> c.q(q) == null || a[k] == c.q(q) } }.map { a ->
            val scenarios = armScenarios(outcomes(a)).first
            val vs = variants(a)
            val calibres = vs.mapNotNull { it.s("calibre") }.distinct()
            val capacities = vs.mapNotNull { it["capacite"] }.distinct()
            val chargeur = a["systeme_alimentation"] == "chargeur"
            val applied = linkedMapOf(
                "modele" to a["canonical_name"], "manufacturer" to a["manufacturer"], "mode_repetition" to a["mode_repetition"],
                "mecanisme" to a["mecanisme"], "systeme_alimentation" to a["systeme_alimentation"],
                "longueur_totale_mm" to a["longueur_totale_mm"], "annee_modele" to a["annee_modele"],
                "arm_category_functionnelle" to a["arm_category_functionnelle"], "canon_type" to a["canon_type"],
                "calibre" to calibres.singleOrNull(),
                (if (chargeur) "capacite_chargeur_monte" else "capacite_magasin") to capacities.singleOrNull(),
                "chargeur_monte" to (if (chargeur && capacities.size == 1) true else null),
            ).filterValues { it != null }
            val verify = listOfNotNull(
                "calibre".takeIf { calibres.size > 1 },
                (if (chargeur) "capacite_chargeur_monte" else "capacite_magasin").takeIf { capacities.size > 1 },
                "poincons".takeIf { kind == "poing" },
            )
            mapOf(
                "kind" to (if (ARM_RULES.nominative(mapOf("modele" to a["canonical_name"])).any { it.excludes != null }) "exclusion" else "modele"),
                "category" to scenarios.map { it["category"] }.distinct().joinToString(" ou "),
                "sub_category" to scenarios.singleOrNull()?.get("sub_category"), "models" to listOf(a["canonical_name"]),
                "description" to a.s("description").orEmpty(),
                "matched_arms" to listOf(mapOf("arm_model_id" to a["id"], "canonical_name" to a["canonical_name"], "image_url" to imageUrl(a))),
                "applied_criteria" to applied, "criteria_to_verify" to verify,
            )
        }
    }

    fun register(r: Routes) = with(r) {
        get("/api/v1/arms/search") { c ->
            val q = c.q("q") ?: return@get mapOf("results" to emptyList<Any>(), "total" to 0)
            val hits = arms.filter { matchesText(it, q) }
                .map { a -> group(a, score = if (fold(a.s("canonical_name")!!).contains(fold(q.trim()))) 1.0 else 0.6) }
                .sortedWith(compareByDescending<J> { it["score"] as Double }.thenBy { it["canonical_name"] as String })
            mapOf("results" to hits.take(c.q("limit")?.toIntOrNull() ?: 50), "total" to hits.size)
        }
        get("/api/v1/arms/identify") { identify(it) }
        get("/api/v1/arms/calibres") {
            mapOf("calibres" to (calibres.mapNotNull { it.s("calibre") } + arms.flatMap { variants(it) }.mapNotNull { it.s("calibre") }).distinct().sorted())
        }
        get("/api/v1/arms/manufacturers") { mapOf("manufacturers" to manufacturers.sorted()) }
        get("/api/v1/arms/(\\d+)") { c ->
            val a = arm(c.groups[0].toInt())
            group(a) - "score" + mapOf("mecanisme" to a["mecanisme"], "mode_repetition" to a["mode_repetition"],
                "rga_category" to a["rga_category"], "description" to a["description"], "image_url" to imageUrl(a))
        }
        post("/api/v1/arms/(\\d+)/classify") { c ->
            val a = arm(c.groups[0].toInt())
            val b = c.json()
            classification(a["id"], a.s("canonical_name")!!, b.s("legal_date"), outcomes(a, b["overrides"].asMap()))
        }
        post("/api/v1/arms/evaluate-virtual") { c ->
            val b = c.json()
            val hints = b["hints"].asMap()
            classification(null, b.s("arm_model_name") ?: "(arme personnalisée)", b.s("legal_date"),
                ARM_RULES.run(facts(b.s("wizard_kind"), b["profile"].asMap(), hints)))
        }
        post("/api/v1/arms/identify-photo") { c ->
            val found = PHash.matches(c.image(), photos)
            val best = found.firstOrNull()?.first
            mapOf(
                "search_query" to best?.get("canonical_name"),
                "candidates" to found.map { (a, d) ->
                    mapOf("name" to a["canonical_name"], "manufacturer" to a["manufacturer"], "confidence" to PHash.confidence(d), "search_query" to a["canonical_name"])
                },
                "observations" to (best?.get("photo_observations")?.strings() ?: listOf("Aucune arme du catalogue ne ressemble à cette photo.")),
            )
        }

        get("/api/v1/wizard/schema") { WizardSchemaData.schema }
        get("/api/v1/wizard/coherence-rules") { mapOf("rules" to coherenceRules) }
        get("/api/v1/wizard/derive-rules") { mapOf("chasse_gauges" to calibresFile["chasse_gauges"]) }
        post("/api/v1/wizard/relevant-fields") { c -> mapOf("fields" to relevantFields(c.json())) }
        get("/api/v1/wizard/nominative-options") { c -> mapOf("options" to nominativeOptions(c)) }
    }
}
