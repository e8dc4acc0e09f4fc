package fr.pelnerex.app

import java.util.regex.Pattern

/**
 * Dérivation du profil à partir d'attributs déjà connus.
 *
 * On évite à l'utilisateur de répondre à une question dont la réponse est déterminée
 * par le catalogue des calibres ; la dérivation reste strictement mécanique.
 *
 * Chaque dérivation est tracée (un badge « Pré-rempli » côté UI). Module PUR (aucune
 * dépendance Android) — testable.
 */

/** Calibres de CHASSE usuels (gauges + .410). */
val DEFAULT_CHASSE_GAUGES: Set<String> =
    setOf("2", "4", "8", "10", "12", "14", "16", "20", "24", "28", "32", "36", "410")

/**
 * Group 1 is a 1–3 digit gauge or ".410", optionally after "cal"/"calibre", and must be followed
 * by "/", a space, "mag", "magnum" or "x". For example "12/70" gives "12" and "cal. 20 mag" gives
 * "20".
 */
private val CHASSE_RE = Pattern.compile(
    "(?:\\bcal(?:ibre)?\\s*\\.?\\s*)?(\\d{1,3}|\\.410)\\s*(?:/|\\s|mag|magnum|x)",
    Pattern.CASE_INSENSITIVE
)
/**
 * Fallback for a bare label with no separator, such as "12" or ".410". The \b stops "9mm" from
 * matching.
 */
private val CHASSE_PREFIX_RE = Pattern.compile("^(\\d{1,3}|\\.?410)\\b")

/** Vrai ssi le LIBELLÉ de calibre commence par un calibre de chasse de [gauges]. */
fun isChasseGauge(calibre: String?, gauges: Set<String>): Boolean {
    if (calibre.isNullOrBlank()) return false
    val s = calibre.lowercase().trim()
    val g = CHASSE_RE.matcher(s).let { if (it.lookingAt()) it.group(1) else null }
        ?: CHASSE_PREFIX_RE.matcher(s).let { if (it.lookingAt()) it.group(1) else null }
        ?: return false
    // Strips the dot so ".410" compares equal to the "410" entry of the set.
    return g.trimStart('.') in gauges
}

/** Copie profonde de la forme JSON d'un profil wizard (évite de muter l'entrée). */
private fun deepCopy(v: Any?): Any? = when (v) {
    is Map<*, *> -> v.entries.associate { (k, x) -> (k as String) to deepCopy(x) }
    is List<*> -> v.map { deepCopy(it) }
    else -> v
}

/**
 * Applique les dérivations aux [profileIn]. Retourne `(profil modifié, dérivations)`.
 *
 * Tables passées en paramètres (testables hors Android) :
 * calibreIndex[clé normalisée] = champs du calibre.
 */
@Suppress("UNCHECKED_CAST")
fun deriveProfile(
    profileIn: Map<String, Any?>,
    calibreIndex: Map<String, Map<String, Any?>>,
    chasseGauges: Set<String> = DEFAULT_CHASSE_GAUGES,
): Pair<Map<String, Any?>, List<Derivation>> {
    // Canons are mutated in place below, so this copy keeps profileIn untouched. Every map key
    // must be a String or the copy throws.
    val profile = deepCopy(profileIn) as MutableMap<String, Any?>
    val derivations = mutableListOf<Derivation>()
    // Each canon entry must be a map, or the cast throws.
    val canons = (profile["canons"] as? List<*>)?.map { it as MutableMap<String, Any?> }.orEmpty()
    val wizardKind = (profile["wizard_kind"] as? String).orEmpty().trim()

    // (1) Index catalogue : percussion + diamètre de chaque canon, s'ils sont absents.
    canons.forEachIndexed { ci, arm ->
        val calibre = (arm["calibre"] as? String).orEmpty()
        val fields = calibreIndex[normalizeCalibre(calibre)] ?: return@forEachIndexed
        val perc = fields["percussion"] as? String
        // Fills only empty fields. A value already present is never overwritten.
        if (!perc.isNullOrEmpty() && (arm["percussion"] as? String).isNullOrEmpty()) {
            arm["percussion"] = perc
            derivations += Derivation("percussion", perc, "calibre", ci)
        }
        val diam = fields["diametre_mm"]
        if (diam != null && arm["diametre_mm"] == null) {
            arm["diametre_mm"] = diam
            derivations += Derivation("diametre_mm", diam, "calibre", ci)
        }
    }

    // (2) Catégorie FONCTIONNELLE : la première fournie par un calibre connu, sinon
    // « alarme_signalisation » si l'un des calibres est un blanc.
    var anyBlanc = false
    var acfDerivee: String? = null
    canons.forEach { arm ->
        val calibre = (arm["calibre"] as? String).orEmpty()
        val fields = calibreIndex[normalizeCalibre(calibre)] ?: return@forEach
        if (fields["is_blanc"] == true) anyBlanc = true
        // The first canon, in list order, whose known calibre has a category wins. Later canons
        // cannot replace it.
        if (acfDerivee == null) acfDerivee = fields["arm_category_functionnelle"] as? String
    }
    val acfTarget = acfDerivee ?: if (anyBlanc) "alarme_signalisation" else null

    // (3) arm_category_functionnelle : on ne remplit QUE si absent ET si l'utilisateur n'a
    // PAS modifié lui-même l'usage (usage_user_toggled).
    if (acfTarget != null &&
        (profile["arm_category_functionnelle"] as? String).isNullOrEmpty() &&
        profile["usage_user_toggled"] != true
    ) {
        profile["arm_category_functionnelle"] = acfTarget
        derivations += Derivation(
            "arm_category_functionnelle", acfTarget,
            if (acfDerivee != null) "calibre_acf" else "calibre_blanc"
        )
    }

    // (4) arm_type (épaule uniquement) : fusil si AU MOINS un calibre est de chasse,
    // carabine sinon.
    if (wizardKind == "epaule" && canons.any { (it["calibre"] as? String).orEmpty().isNotBlank() }) {
        val anyChasse = canons.any { arm ->
            val calibre = (arm["calibre"] as? String).orEmpty()
            // A calibre missing from the index is chasse when its label starts with one of
            // [chasseGauges].
            calibreIndex[normalizeCalibre(calibre)]?.get("is_chasse") as? Boolean ?: isChasseGauge(calibre, chasseGauges)
        }
        val target = if (anyChasse) "fusil" else "carabine"
        // Unlike the other steps, this overwrites an existing arm_type. A derivation is recorded
        // only when the value actually changes.
        if (profile["arm_type"] != target) {
            profile["arm_type"] = target
            derivations += Derivation(
                "arm_type", target,
                if (anyChasse) "calibre_chasse" else "calibre_non_chasse"
            )
        }
    }

    return profile to derivations
}

/**
 * Clé normalisée d'un calibre : minuscules, espaces de bord retirés, préfixe « calibre » ôté,
 * espaces internes réduits à un seul (même normalisation que la cohérence).
 */
fun normalizeCalibre(s: String?): String = Coherence.normalizeCalibreKey(s)

/** Fiche de [calibre] dans [index], clés comparées après [normalizeCalibre] ; null si absent. */
fun lookupCalibre(index: Map<String, ApiClient.CalibreInfo>, calibre: String): ApiClient.CalibreInfo? {
    index[calibre]?.let { return it }
    val key = normalizeCalibre(calibre)
    if (key.isEmpty()) return null
    return index.entries.firstOrNull { normalizeCalibre(it.key) == key }?.value
}
