package fr.pelnerex.app

// Doctrine de classement : type de modification déduit du profil wizard.

/** Famille : poing (pistolet/revolver), epaule (carabine/fusil), sinon d'après wizard_kind ; null si inconnue. */
private fun doctrineFamily(profile: Map<String, Any?>): String? {
    // arm_type takes precedence. wizard_kind is used only when arm_type is missing or
    // unrecognised.
    return when (profile["arm_type"] as? String) {
        "pistolet", "revolver" -> "poing"
        "carabine", "fusil" -> "epaule"
        else -> when (profile["wizard_kind"] as? String) {
            "poing" -> "poing"
            "epaule" -> "epaule"
            else -> null
        }
    }
}

/** Ensemble (distinct, non vide) d'un champ donné à travers tous les canons. */
private fun nonemptySet(canons: List<*>, key: String): Set<String> {
    val out = mutableSetOf<String>()
    for (c in canons) {
        // Entries that are not maps are skipped, and so are empty values.
        val m = c as? Map<*, *> ?: continue
        val v = m[key] as? String
        if (!v.isNullOrEmpty()) out += v
    }
    return out
}

/**
 * Type de doctrine : « III » pour une arme de poing, « I » pour une arme d'épaule à canons
 * uniquement rayés, « II » pour une arme d'épaule à canon lisse, coup par coup et en
 * percussion centrale ; null sinon.
 */
fun doctrineModifType(profile: Map<String, Any?>): String? {
    return when (doctrineFamily(profile)) {
        "poing" -> "III"
        "epaule" -> {
            val canons = profile["canons"] as? List<*> ?: emptyList<Any?>()
            val canonTypes = nonemptySet(canons, "canon_type")
            // Canons with no canon_type are ignored. Type "I" needs every filled canon_type to be
            // "raye".
            if (canonTypes.isEmpty()) {
                null
            } else if (canonTypes == setOf("raye")) {
                "I"
            } else if ("lisse" in canonTypes) {
                // A smooth barrel may sit beside rifled ones. Type "II" still needs at least one
                // percussion, and every filled one must be "centrale".
                val percs = nonemptySet(canons, "percussion")
                if (profile["mode_repetition"] == "coup_par_coup" && percs == setOf("centrale")) {
                    "II"
                } else {
                    null
                }
            } else {
                null
            }
        }
        else -> null
    }
}

/**
 * Réutilise [doctrineModifType] via un profil synthétique (un seul canon).
 */
fun doctrineTypeFor(
    wizardKind: String?,
    canonType: String?,
    modeRepetition: String?,
    percussion: String?,
): String? = doctrineModifType(
    mapOf(
        "wizard_kind" to wizardKind,
        "mode_repetition" to modeRepetition,
        "canons" to listOf(mapOf("canon_type" to canonType, "percussion" to percussion))
    )
)
