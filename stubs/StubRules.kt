// Stand-in for the app's backend (not the real service): a plain stand-in for its legal
// classification engine. A small rule table, walked in order, decides the category from the facts
// (arm or munition data, or the submitted profile, plus overrides); a criterion that a rule needs
// and that is unknown forks the walk into one scenario per value (hypotheses). A rule may carry the
// category of an earlier regime and its cut-off date; a named model may be classed by a nominative
// rule (override: no walk) or leave a rule's frame (exclusion).
package fr.pelnerex.stub

import fr.pelnerex.app.WizardSchemaData
import fr.pelnerex.app.frDateToIso
import java.time.LocalDate

/** Condition d'une règle sur le critère [criterion] ; inconnu et [branch] donné → un scénario par valeur. */
internal class Cond(
    val criterion: String,
    val label: String,
    val branch: List<Pair<String, Any>>? = null,
    val also: List<String> = emptyList(), // autres critères lus par le test
    val test: (J) -> Boolean,
)

internal class Rule(
    val id: String,
    val description: String,
    val category: String,
    val sub: String?,
    val conds: List<Cond>,
    val nonClassee: Boolean = false,
    val earlier: Earlier? = null,
) {
    val label get() = if (nonClassee) "Non classée" else "Catégorie $category" + (sub?.let { "-$it" } ?: "")
}

/** Régime antérieur d'une règle : avant [until] (aaaa-mm-jj), la catégorie [category] s'appliquait. */
internal class Earlier(val until: String, val category: String, val sub: String?, val reason: String) {
    val label get() = category + (sub?.let { "-$it" } ?: "")
}

/** Règle nominative du modèle [model] : classé par [rule] sans parcours (override), ou hors de la règle [excludes] (exclusion). */
internal class Nominative(val model: String, val rule: Rule? = null, val excludes: String? = null)

internal class Outcome(val rule: Rule, val hyps: List<Pair<String, String>>, val path: List<J>, val rejected: List<J>,
    val facts: J = emptyMap(), val nominal: Boolean = false)

/** Critères des dates d'antériorité, lus par une règle qui a un régime antérieur. */
internal val DATE_CRITERIA = listOf("date_acquisition", "date_declaration")

internal class RuleTable(private val rules: List<Rule>, private val fallback: Rule, private val nominatives: List<Nominative> = emptyList()) {

    /** Règles nominatives du modèle nommé par les faits (« modele »). */
    fun nominative(facts: J): List<Nominative> = nominatives.filter { n -> facts.s("modele")?.let { sameValue(it, n.model) } == true }

    /** Parcourt les règles ; [reads] reçoit chaque critère lu en chemin. */
    fun run(facts: J, reads: MutableSet<String> = HashSet()): List<Outcome> {
        val named = nominative(facts)
        named.firstNotNullOfOrNull { it.rule }?.let { r ->
            return listOf(Outcome(r, emptyList(), listOf(step(r.id, "leaf", r.description, r.id)), emptyList(), facts, nominal = true))
        }
        return walk(facts, emptyList(), emptyList(), emptyList(), 0, reads, named.mapNotNull { it.excludes }.toSet())
    }

    private fun walk(f: J, hyps: List<Pair<String, String>>, path0: List<J>, rej0: List<J>, from: Int, reads: MutableSet<String>,
                     skip: Set<String>): List<Outcome> {
        var path = path0
        var rej = rej0
        for (ri in from until rules.size) {
            val r = rules[ri]
            if (r.id in skip) continue
            var failed = -1
            for ((ci, c) in r.conds.withIndex()) {
                reads += c.criterion
                reads += c.also
                val branch = c.branch
                if (f[c.criterion] == null && branch != null) {
                    return branch.flatMap { (label, v) -> walk(f + (c.criterion to v), hyps + (c.criterion to label), path, rej, ri, reads, skip) }
                }
                if (!c.test(f)) { failed = ci; break }
            }
            if (failed < 0) {
                val steps = r.conds.mapIndexed { i, c -> step("${r.id}.${i + 1}", "true", c.label, r.id) }
                if (r.earlier != null) reads += DATE_CRITERIA
                return listOf(Outcome(r, hyps, path + steps + step(r.id, "leaf", r.description, r.id), rej, f))
            }
            // Règle dans le champ (1re condition remplie) mais écartée ; cadre rejeté quand il n'échoue que
            // sur une exclusion (une condition propre au moins remplie).
            if (failed > 0) {
                val why = r.conds[failed].label
                path = path + step(r.id, "false", "${r.description} : non ($why)", r.id)
                if (failed > 1) rej = rej + mapOf("cadre_id" to r.id, "description" to r.description, "label_categorie" to r.label,
                    "failing_exclusions" to listOf(why), "source_ref" to "CSI, art. R311-2", "pdf_ref" to null)
            }
        }
        return listOf(Outcome(fallback, hyps, path + step(fallback.id, "leaf", fallback.description, null), rej, f))
    }

    private fun step(node: String, verdict: String, description: String, cadre: String?) =
        mapOf("node_id" to node, "verdict" to verdict, "rule_description" to description, "cadre_id" to cadre)

    /**
     * Issues de même catégorie fusionnées ; une hypothèse n'est gardée que si elle est commune à toute
     * la fusion, et aucune quand il ne reste qu'un scénario. Rend (groupes, critères qui départagent).
     */
    fun merge(outs: List<Outcome>): Pair<List<Pair<Outcome, List<Pair<String, String>>>>, List<String>> {
        val groups = outs.groupBy { Triple(it.rule.category, it.rule.sub, it.rule.nonClassee) }.values.map { g ->
            val hyps = g.flatMap { o -> o.hyps.map { it.first } }.distinct()
                .filter { c -> g.all { o -> o.hyps.any { it.first == c } } }
                .map { c -> c to g.map { o -> o.hyps.first { it.first == c }.second }.distinct().joinToString(" ou ") }
            g.first() to hyps
        }
        if (groups.size < 2) return groups.map { it.first to emptyList<Pair<String, String>>() } to emptyList()
        return groups to groups.flatMap { g -> g.second.map { it.first } }.distinct()
    }
}

internal fun hypothesesJson(h: List<Pair<String, String>>) = h.map { (c, v) -> mapOf("criterion" to c, "value" to v) }

// ─── Armes ─────────────────────────────────────────────────────────────────────

private const val CSI_URL = "https://www.legifrance.gouv.fr/codes/texte_lc/LEGITEXT000025503132"
private val MODES = listOf("coup_par_coup", "repetition_manuelle", "semi_automatique", "automatique").map { it to it }
private val PERCUSSIONS = listOf("centrale", "annulaire").map { it to it }
private val ENERGIES = listOf("< 2 J" to 1.0, "2 à 20 J" to 10.0, "≥ 20 J" to 20.0)
private val USAGE_NON_ARME = setOf("signalisation", "sauvetage", "abattage", "peche_harpon", "industriel_ou_technique")
private val CAPACITY_CRITERIA = listOf("capacite_chargeur_monte", "chargeur_monte", "systeme_alimentation")

/** Types d'objets « matériel de guerre » du schéma du wizard. */
private val MILITARY_KINDS: Set<String> = WizardSchemaData.schema["kinds"].maps()
    .filter { (it["group"] as? String).orEmpty().contains("guerre") }.mapNotNull { it.s("value") }.toSet()

private fun kind(vararg k: String) = Cond("kind", "type d'objet : ${k.joinToString(" / ")}") { it["kind"] in k }
private fun isValue(c: String, v: Any, label: String, branch: List<Pair<String, Any>>? = null) = Cond(c, label, branch) { it[c] == v }
private fun mode(v: String, label: String) = isValue("mode_repetition", v, label, MODES)
private fun percussion(v: String) = isValue("percussion", v, "percussion $v", PERCUSSIONS)
private fun capacityOver(n: Int) = Cond("capacite_magasin", "capacité > $n coups", listOf("> $n coups" to n + 1.0, "≤ $n coups" to n.toDouble()), CAPACITY_CRITERIA) {
    (it.num("capacite_magasin") ?: 0.0) > n
}
private fun energyAtLeast(n: Int) = Cond("energie_bouche_j", "énergie ≥ $n J", ENERGIES) { (it.num("energie_bouche_j") ?: 0.0) >= n }
private val FIRE = kind("poing", "epaule")

internal val ARM_RULES = RuleTable(
    listOf(
        Rule("neutralisee", "Arme neutralisée selon un procédé reconnu", "C", "9", listOf(FIRE,
            Cond("procede_neutralisation", "neutralisée selon un procédé reconnu") { it["procede_neutralisation"] in setOf("ue_2015_2403", "national_pre_2017") })),
        Rule("automatique", "Arme à feu à répétition automatique", "A2", "1", listOf(FIRE, mode("automatique", "tir automatique"))),
        Rule("historique", "Arme dont le modèle est antérieur au 1er janvier 1900", "D", "e", listOf(FIRE,
            Cond("annee_modele", "modèle antérieur au 1er janvier 1900", also = listOf("anterieur_1900")) {
                (it.num("annee_modele") ?: 9999.0) < 1900 || it["anterieur_1900"] == true
            })),
        Rule("alarme", "Arme d'alarme ou de signalisation (munitions à blanc)", "C", "6", listOf(FIRE,
            Cond("arm_category_functionnelle", "usage alarme / signalisation ou calibre à blanc") {
                it["arm_category_functionnelle"] == "alarme_signalisation" || it["is_blanc"] == true
            })),
        Rule("hors_arme", "Objet à usage spécifique (sauvetage, abattage, pêche, industrie) : hors catégorie", "", null, listOf(FIRE,
            Cond("arm_category_functionnelle", "usage spécifique non-arme") { it["arm_category_functionnelle"] in USAGE_NON_ARME }), nonClassee = true),
        Rule("lbd", "Lanceur de balles de défense", "B", "8", listOf(FIRE,
            isValue("arm_category_functionnelle", "lanceur_balles_caoutchouc", "usage lanceur de balles de défense"))),
        Rule("poing", "Arme à feu de poing", "B", "1", listOf(kind("poing"))),
        Rule("epaule_courte", "Arme d'épaule d'une longueur totale de 60 cm au plus", "B", "1", listOf(kind("epaule"),
            Cond("longueur_totale_mm", "longueur totale ≤ 60 cm", also = listOf("longueur_reductible_60cm")) {
                (it.num("longueur_totale_mm") ?: 9999.0) <= 600 || it["longueur_reductible_60cm"] == true
            })),
        Rule("semi_cf_gros", "Arme d'épaule semi-automatique à percussion centrale de plus de 11 coups", "B", "4",
            listOf(kind("epaule"), mode("semi_automatique", "semi-automatique"), percussion("centrale"), capacityOver(11)),
            earlier = Earlier("2018-08-01", "C", "1", "Acquise ou déclarée avant le changement de régime du 1er août 2018 : classement d'origine conservé.")),
        Rule("semi_cf", "Arme d'épaule semi-automatique à percussion centrale de 11 coups au plus", "C", "1",
            listOf(kind("epaule"), mode("semi_automatique", "semi-automatique"), percussion("centrale"))),
        Rule("semi_rf", "Arme d'épaule semi-automatique à percussion annulaire", "C", "1",
            listOf(kind("epaule"), mode("semi_automatique", "semi-automatique"), percussion("annulaire"))),
        Rule("pompe_gros", "Fusil à pompe à canon lisse de plus de 5 coups", "B", "2", listOf(kind("epaule"),
            mode("repetition_manuelle", "répétition manuelle"), isValue("mecanisme", "pompe", "mécanisme à pompe"), capacityOver(5))),
        Rule("manuelle", "Arme d'épaule à répétition manuelle", "C", "1", listOf(kind("epaule"), mode("repetition_manuelle", "répétition manuelle"))),
        Rule("coup_par_coup", "Arme d'épaule à un coup par canon", "C", "1", listOf(kind("epaule"), mode("coup_par_coup", "un coup par canon"))),
        Rule("air_c", "Arme à air ou gaz comprimé de 20 joules ou plus", "C", "3", listOf(kind("lanceur_pression"), energyAtLeast(20))),
        Rule("air_d", "Arme à air ou gaz comprimé de 2 à 20 joules", "D", "d", listOf(kind("lanceur_pression"), energyAtLeast(2))),
        Rule("air_libre", "Lanceur de moins de 2 joules : pas une arme", "", null, listOf(kind("lanceur_pression")), nonClassee = true),
        Rule("blanche", "Arme blanche ou contondante", "D", "a", listOf(kind("arme_blanche"))),
        Rule("aerosol_b", "Aérosol incapacitant ou lacrymogène de plus de 100 ml", "B", "8", listOf(kind("aerosol"),
            Cond("aerosol_capacity_ml", "contenance > 100 ml", listOf("> 100 ml" to 101.0, "≤ 100 ml" to 100.0)) { (it.num("aerosol_capacity_ml") ?: 0.0) > 100 })),
        Rule("aerosol_d", "Aérosol incapacitant ou lacrymogène de 100 ml au plus", "D", "b", listOf(kind("aerosol"))),
        Rule("impulsion", "Arme à impulsion électrique", "B", "2", listOf(kind("impulsion_elec"))),
        Rule("militaire", "Matériel de guerre", "A2", null, listOf(Cond("kind", "matériel de guerre") { it["kind"] in MILITARY_KINDS })),
    ),
    Rule("indetermine", "Aucun cadre du barème ne s'applique : à faire classer par un expert", "", null, emptyList(), nonClassee = true),
    listOf(
        Nominative("AKM", Rule("nominatif_akm", "Classement nominatif : AKM et dérivés, matériel de guerre", "A2", "1", emptyList())),
        Nominative("Zoraki 917", excludes = "poing"),
    ),
)

private val REGIMES = mapOf(
    'A' to listOf("Interdite, sauf autorisation ou dérogation", "Interdite sans autorisation", "Interdit sans autorisation"),
    'B' to listOf("Soumise à autorisation préfectorale préalable", "Autorisation de détention (5 ans), arme enregistrée au SIA",
        "Motif légitime ; arme déchargée et non immédiatement utilisable"),
    'C' to listOf("Soumise à déclaration (permis de chasser ou licence de tir)", "Déclaration au SIA", "Motif légitime ; arme déchargée"),
    'D' to listOf("Libre pour les majeurs", "Libre", "Port et transport interdits sans motif légitime"),
)

/**
 * Scénarios d'un classement d'arme (format du contrat), + critères qui départagent. Règle à régime
 * antérieur : avant sa date de bascule, l'ancienne catégorie seule (legacy_category) ; arme acquise ou
 * déclarée avant elle, catégorie d'origine conservée.
 */
internal fun armScenarios(outs: List<Outcome>, legalDate: String? = null): Pair<List<J>, List<String>> {
    val (groups, distinguishing) = ARM_RULES.merge(outs)
    val date = legalDate?.let { frDateToIso(it) } ?: LocalDate.now().toString()
    return groups.map { (o, hyps) ->
        val r = o.rule
        val held = DATE_CRITERIA.mapNotNull { k -> o.facts.s(k)?.let { frDateToIso(it) } }.minOrNull()
        val legacy = r.earlier?.takeIf { date < it.until }
        val kept = r.earlier?.takeIf { legacy == null && held != null && held < it.until }
        val category = if (legacy != null) "" else kept?.category ?: r.category
        val regimes = REGIMES[(legacy?.category ?: category).firstOrNull()].takeUnless { r.nonClassee }?.let { texts ->
            listOf("acquisition", "detention", "transport").zip(texts).associate { (k, text) ->
                k to mapOf("text" to text, "source_url" to CSI_URL, "source_title" to "Code de la sécurité intérieure, art. L312-1 et suivants")
            }
        }.orEmpty()
        mapOf(
            "category" to category, "sub_category" to (if (kept != null) kept.sub else r.sub.takeIf { legacy == null }),
            "non_classee" to r.nonClassee, "legacy_category" to legacy?.category, "preserves_original_category" to (kept != null),
            "original_classification_context" to kept?.let { mapOf("category" to it.label, "date" to held, "reason" to it.reason) },
            "hypotheses" to hypothesesJson(hyps), "matched_rule_id" to r.id, "matched_rule_description" to r.description,
            "matched_rule_source" to mapOf("title" to "Code de la sécurité intérieure, art. R311-2", "identifier" to "R311-2 : ${r.label}",
                "url" to CSI_URL, "excerpt" to r.description),
            "regimes" to regimes, "classification_path" to o.path, "nominal_override_applied" to o.nominal, "rejected_cadres" to o.rejected,
        )
    } to distinguishing
}

// ─── Munitions ─────────────────────────────────────────────────────────────────

internal val MUNITION_RULES = RuleTable(
    listOf(
        Rule("m_projectile_special", "Munition à projectile perforant, explosif, incendiaire ou traceur", "A2", null, listOf(
            Cond("projectile_type", "projectile perforant, explosif, incendiaire ou traceur") {
                it["projectile_type"] in setOf("perforante", "explosive", "incendiaire", "traceuse")
            })),
        Rule("m_calibre_guerre", "Munition d'un calibre de guerre (5,56 x 45, 7,62 x 39…)", "A2", null, listOf(
            Cond("calibre_de_guerre", "calibre de guerre", also = listOf("origine_militaire")) { it["calibre_de_guerre"] == true })),
        Rule("m_blanc", "Munition à blanc, d'alarme ou de signalisation", "D", null, listOf(
            Cond("projectile_type", "sans projectile (à blanc)") { it["projectile_type"] == "a_blanc" || it["is_blanc"] == true })),
        Rule("m_collection", "Munition d'un calibre de collection (armes antérieures à 1900)", "D", "e", listOf(
            Cond("calibre_collection", "calibre de collection", also = listOf("annee_creation")) { it["calibre_collection"] == true })),
        Rule("m_chasse", "Cartouche de chasse pour arme à canon lisse", "C", null, listOf(
            Cond("chasse_gauge", "calibre de chasse (jauge)") { it["chasse_gauge"] != null })),
        Rule("m_annulaire", "Munition à percussion annulaire", "C", null, listOf(percussion("annulaire"))),
        Rule("m_poing", "Munition à percussion centrale pour arme de poing", "B", null, listOf(percussion("centrale"),
            isValue("usage_principal", "poing", "usage : arme de poing", listOf("poing" to "poing", "epaule" to "epaule")))),
        Rule("m_epaule", "Munition à percussion centrale pour arme d'épaule", "C", null, listOf(percussion("centrale"))),
    ),
    Rule("m_indetermine", "Aucun cadre ne s'applique (percussion aucune ou inconnue)", "", null, emptyList(), nonClassee = true),
)

/** Évaluations d'une munition (format du contrat). */
internal fun munitionEvaluations(facts: J): List<J> {
    val (groups, _) = MUNITION_RULES.merge(MUNITION_RULES.run(facts))
    return groups.map { (o, hyps) ->
        mapOf("category" to o.rule.category.ifEmpty { "NC" }, "label" to o.rule.label, "rule_id" to o.rule.id,
            "description" to o.rule.description, "hypotheses" to hypothesesJson(hyps))
    }
}

// ─── Dispositifs d'alimentation (contexte × forme × mode × percussion × capacité) ───

internal fun feedingClassify(b: J): J {
    val capacity = b.num("capacity")?.toInt()
    val modes = b.s("mode_repetition")?.let { listOf(it) } ?: listOf("semi_automatique", "repetition_manuelle")
    val percussions = when {
        b["calibre_maudit"] == true -> listOf("maudit")
        b.s("percussion") != null -> listOf(b.s("percussion")!!)
        else -> listOf("centrale", "annulaire", "maudit")
    }
    var missing = false
    val scenarios = modes.flatMap { m ->
        percussions.mapNotNull { p ->
            val r = feedingCell(b.s("arme_contexte").orEmpty(), b.s("kind").orEmpty(), m, p, capacity)
            if (r == null) missing = true
            r?.let { mapOf("mode_repetition" to m, "percussion" to p, "result" to it) }
        }
    }
    return mapOf("capacity_required_missing" to missing, "scenarios" to scenarios)
}

/** Case de la matrice ; null quand elle dépend d'une capacité non fournie. */
private fun feedingCell(context: String, kind: String, mode: String, percussion: String, capacity: Int?): J? {
    fun r(category: String, human: String, vararg notes: String) = mapOf("category" to category, "human" to human, "notes" to notes.toList())
    if (kind == "barillet") return r("NC", "Barillet : non classé séparément", "Le barillet suit le classement de l'arme.")
    when (context) {
        "arme_militaire_A2" -> return r("A2", "Matériel de guerre", "Contexte déclassant : suit l'arme militaire (A2).")
        "arme_historique_D" -> return r("D", "Élément d'arme historique", "Contexte déclassant : suit l'arme historique (D).")
        "arme_neutralisee_C9" -> return r("C", "Élément d'arme neutralisée", "Contexte déclassant : suit l'arme neutralisée (C 9°).")
        "arme_alarme_C12", "arme_epaule_alarme_C12" -> return r("C", "Dispositif d'arme d'alarme", "Suit le classement de l'arme d'alarme.")
    }
    if (kind == "bande") return r("A2", "Bande d'alimentation", "Les bandes relèvent du matériel de guerre.")
    val tube = if (kind == "tube") arrayOf("Magasin tubulaire : capacité réelle du tube.") else emptyArray()
    if (percussion == "annulaire") return r(if (context == "arme_poing_B") "B" else "C", "Dispositif à percussion annulaire : sans seuil de capacité", *tube)
    val limit = when {
        context == "arme_poing_B" -> 20
        mode == "semi_automatique" -> 10
        else -> 31
    }
    capacity ?: return null
    val over = capacity > limit
    val category = when {
        context == "arme_poing_B" -> if (over) "A1" else "B"
        percussion == "maudit" && mode == "semi_automatique" -> if (over) "A1" else "B"
        mode == "semi_automatique" -> if (over) "A1" else "C"
        else -> if (over) "B" else "C"
    }
    val human = if (over) "Dispositif de plus de $limit coups" else "Dispositif de $limit coups au plus"
    return r(category, human, *tube, *(if (percussion == "maudit") arrayOf("Calibre de guerre : classement aggravé.") else emptyArray()))
}
