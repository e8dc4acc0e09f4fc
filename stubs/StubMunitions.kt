// Stand-in for the app's backend (not the real service): munitions catalogue (search,
// identification by characteristics, detail, evaluation through the stand-in rule table), book
// fiches (merge into a munition, creation) and a plain stand-in for the photo AI (munition photo
// and book-fiche extraction by perceptual hash against stubs/data/images).
package fr.pelnerex.stub

import java.io.File
import java.util.UUID
import kotlin.math.abs

internal class Munition(
    val id: Int,
    val name: String,
    val aliases: List<String>,
    var classement: String?,
    var sourceLabel: String?,
    val profile: MutableMap<String, Any?>,
    val images: MutableList<Pair<String, String?>>, // (chemin sous l'url du stub, légende)
    val huon: J,
    val bookFields: MutableSet<String>,
)

/** Même valeur : entiers égaux, décimaux à 1 % près, textes sans casse ni accents. */
internal fun sameValue(a: Any?, b: Any?): Boolean = when {
    a is Number && b is Number -> {
        val (x, y) = a.toDouble() to b.toDouble()
        if (x % 1.0 == 0.0 && y % 1.0 == 0.0) x == y else abs(x - y) <= 0.01 * maxOf(abs(x), abs(y))
    }
    a is String && b is String -> fold(a.trim()) == fold(b.trim())
    else -> a == b
}

internal class StubMunitions(dir: File, private val arms: StubArms, private val base: () -> String) {
    val munitions: MutableList<Munition> = readJson(dir, "munitions.json")["munitions"].maps().map { m ->
        Munition((m["id"] as Number).toInt(), m.s("canonical_name")!!, m["aliases"].strings(), m.s("classement"), m.s("source_label"),
            LinkedHashMap(m["technical_profile"].asMap()), m["images"].maps().map { "/images/${it.s("file")}" to it.s("caption") }.toMutableList(),
            m["huon"].asMap(), m["book_fields"].strings().toMutableSet())
    }.toMutableList()
    private val photos = readJson(dir, "munitions.json")["munitions"].maps().flatMap { m ->
        m["images"].maps().map { munitions.first { x -> x.id == m["id"] } to PHash.of(File(dir, "images/${it.s("file")}").readBytes())!! }
    }
    private val fiches = readJson(dir, "fiches.json")["fiches"].maps().map { it to PHash.of(File(dir, "images/${it.s("image")}").readBytes())!! }
    private val uploads = mutableMapOf<String, ByteArray>() // image_token → photo reçue

    fun munition(id: Int) = munitions.firstOrNull { it.id == id } ?: throw HttpError(404, "Munition inconnue : $id")

    /** Munition dont le nom ou un alias vaut [name] ; rend aussi le libellé qui a correspondu. */
    fun find(name: String): Pair<Munition, String>? = munitions.firstNotNullOfOrNull { m ->
        (listOf(m.name) + m.aliases).firstOrNull { sameValue(it, name) }?.let { m to it }
    }

    /** Faits lus par le barème : profil + ce que dit l'index des calibres sur son nom ou ses alias. */
    fun facts(name: String, aliases: List<String>, profile: J): J {
        val cal = (listOf(name) + aliases).firstNotNullOfOrNull { arms.calibre(it) }
        val f = HashMap<String, Any?>()
        profile.forEach { (k, v) -> if (v != null && !(v is String && v.isBlank())) f[k] = v }
        if (f["percussion"] == null) cal?.s("percussion")?.let { f["percussion"] = it }
        listOf("calibre_de_guerre", "is_blanc", "collection").forEach { k -> if (cal?.get(k) == true) f[if (k == "collection") "calibre_collection" else k] = true }
        return f
    }

    private fun evaluations(m: Munition, overrides: J = emptyMap()) = munitionEvaluations(facts(m.name, m.aliases, m.profile + overrides))

    fun imageUrls(m: Munition) = m.images.map { base() + it.first }

    private fun detail(m: Munition) = mapOf(
        "munition_id" to m.id, "canonical_name" to m.name, "aliases" to m.aliases, "classement" to m.classement,
        "source_label" to m.sourceLabel, "technical_profile" to m.profile,
        "images" to m.images.mapIndexed { i, (path, caption) -> mapOf("id" to m.id * 100 + i, "url" to base() + path, "caption" to caption) },
    )

    private fun attach(m: Munition, token: String?) {
        if (token == null || token !in uploads) return
        val path = "/images/uploads/$token.jpg"
        if (m.images.none { it.first == path }) m.images += path to "Fiche de livre"
    }

    private fun matchesText(m: Munition, q: String): Boolean = matchesWords(words((listOf(m.name) + m.aliases).joinToString(" ")), q)

    private fun identify(c: Call): J {
        val exact = listOf("percussion", "projectile_type", "chasse_gauge", "etui_type").filter { c.q(it) != null }
        val ranges = listOf("diametre_mm" to "diametre_balle_mm", "longueur_douille_mm" to "longueur_douille_mm", "energie_j_typique" to "energie_j_typique")
            .filter { (q, _) -> c.q("${q}_min") != null || c.q("${q}_max") != null }
        val hits = munitions.filter { m ->
            exact.all { k -> m.profile[k]?.let { sameValue(it.toString(), c.q(k)) } == true } &&
                ranges.all { (q, k) -> inRange(m.profile.num(k), c.q("${q}_min"), c.q("${q}_max")) } &&
                (c.q("query") == null || matchesText(m, c.q("query")!!))
        }.map { m ->
            val p = m.profile
            mapOf("munition_id" to m.id, "canonical_name" to m.name, "score" to 10 * (exact.size + ranges.size) + (if (c.q("query") != null) 5 else 0),
                "percussion" to p["percussion"], "diametre_mm" to p["diametre_balle_mm"], "longueur_douille_mm" to p["longueur_douille_mm"],
                "projectile_type" to p["projectile_type"], "chasse_gauge" to p["chasse_gauge"], "etui_type" to p["etui_type"],
                "energie_j_typique" to p["energie_j_typique"], "classement_csi" to m.classement)
        }.sortedBy { it["canonical_name"] as String }
        val offset = c.q("offset")?.toIntOrNull() ?: 0
        return mapOf("total" to hits.size, "results" to hits.drop(offset).take(c.q("limit")?.toIntOrNull() ?: 50))
    }

    fun register(r: Routes) = with(r) {
        get("/api/v1/munitions/search") { c ->
            val q = c.q("q")?.trim().orEmpty()
            val hits = munitions.filter { q.isEmpty() || matchesText(it, q) }.map { m ->
                val exact = (listOf(m.name) + m.aliases).any { sameValue(it, q) }
                mapOf("munition_id" to m.id, "canonical_name" to m.name, "score" to if (exact) 1.0 else 0.6,
                    "percussion" to m.profile["percussion"], "diametre_mm" to m.profile["diametre_balle_mm"],
                    "chasse_gauge" to m.profile["chasse_gauge"], "projectile_type" to m.profile["projectile_type"], "classement" to m.classement)
            }.sortedWith(compareByDescending<J> { it["score"] as Double }.thenBy { it["canonical_name"] as String })
            mapOf("results" to hits.take(c.q("limit")?.toIntOrNull() ?: 50), "total" to hits.size)
        }
        get("/api/v1/munitions/identify") { identify(it) }
        get("/api/v1/munitions/index") {
            mapOf("calibres" to arms.calibres.map { cal ->
                mapOf("calibre" to cal["calibre"], "percussion" to cal["percussion"], "is_blanc" to (cal["is_blanc"] == true),
                    "arm_category_functionnelle" to cal["arm_category_functionnelle"], "lance_selon_canon" to (cal["lance_selon_canon"] == true),
                    "is_chasse" to (cal["is_chasse"] == true), "diametre_mm" to cal["diametre_mm"])
            })
        }
        get("/api/v1/munitions/(\\d+)") { c -> detail(munition(c.groups[0].toInt())) }
        post("/api/v1/munitions/(\\d+)/evaluate") { c ->
            mapOf("evaluations" to evaluations(munition(c.groups[0].toInt()), c.json()["overrides"].asMap()))
        }
        post("/api/v1/munitions/evaluate-virtual") { c ->
            val b = c.json()
            mapOf("evaluations" to munitionEvaluations(facts(b.s("name").orEmpty(), emptyList(), b["profile"].asMap())))
        }
        post("/api/v1/munitions/identify-photo") { c ->
            val found = PHash.matches(c.image(), photos)
            mapOf(
                "candidates" to found.distinctBy { it.first.id }.map { (m, d) ->
                    mapOf("munition_id" to m.id, "canonical_name" to m.name, "confidence" to PHash.confidence(d))
                },
                "observations" to listOf(if (found.isEmpty()) "Aucune munition du catalogue ne ressemble à cette photo."
                    else "Silhouette proche de la photo de référence (écart ${found.first().second}/192)."),
            )
        }
        post("/api/v1/munitions/extract-fiche") { c ->
            val bytes = c.image()
            val fiche = PHash.matches(bytes, fiches).firstOrNull()
                ?: return@post mapOf("extraction" to mapOf("is_fiche" to false, "confidence" to "low",
                    "fields" to mapOf("observations" to listOf("Pas de fiche standard reconnue sur cette photo."))), "match" to null, "image_token" to null)
            val token = UUID.randomUUID().toString()
            uploads[token] = bytes
            val fields = fiche.first["fields"].asMap()
            val match = fields.s("canonical_name")?.let { find(it) }
            mapOf(
                "extraction" to mapOf("is_fiche" to true, "confidence" to fiche.first["confidence"], "fields" to fields),
                "match" to match?.let { (m, on) ->
                    mapOf("munition_id" to m.id, "canonical_name" to m.name, "aliases" to m.aliases, "matched_on" to on, "classement_csi" to m.classement)
                },
                "image_token" to token,
            )
        }
        post("/api/v1/munitions/(\\d+)/merge-fiche") { c ->
            val m = munition(c.groups[0].toInt())
            val b = c.json()
            val incoming = b["extraction"].asMap()["fields"].asMap()
            val applied = mutableListOf<String>()
            val conflicts = mutableListOf<String>()
            val same = mutableListOf<String>()
            for (f in b["fields"].strings()) {
                val v = incoming[f] ?: continue
                val current = m.profile[f]
                when {
                    current == null || b["overwrite"] == true && !sameValue(current, v) -> { m.profile[f] = v; applied += f }
                    sameValue(current, v) -> same += f
                    else -> conflicts += f
                }
            }
            m.bookFields += applied
            if (applied.isNotEmpty()) b.s("source_label")?.let { m.sourceLabel = it }
            attach(m, b.s("image_token"))
            mapOf("munition_id" to m.id, "applied" to applied, "skipped_conflict" to conflicts, "skipped_same" to same)
        }
        post("/api/v1/munitions/from-fiche") { c ->
            val b = c.json()
            val fields = b["extraction"].asMap()["fields"].asMap()
            val name = fields.s("canonical_name") ?: throw HttpError(400, "Nom de munition absent de la fiche")
            find(name)?.let { throw HttpError(409, "La munition « ${it.first.name} » existe déjà") }
            val profile = LinkedHashMap(fields.filter { (k, v) -> v != null && k !in setOf("canonical_name", "aliases", "observations") })
            val m = Munition((munitions.maxOf { it.id }) + 1, name, fields["aliases"].strings(), null, b.s("source_label") ?: "Fiche de livre",
                profile, mutableListOf(), emptyMap(), profile.keys.toMutableSet())
            m.classement = evaluations(m).singleOrNull()?.get("category") as? String
            attach(m, b.s("image_token"))
            munitions += m
            detail(m)
        }
        get("/images/uploads/([\\w-]+)\\.jpg", public = true) { c ->
            Raw(uploads[c.groups[0]] ?: throw HttpError(404, "Image inconnue"), "image/jpeg")
        }
    }
}
