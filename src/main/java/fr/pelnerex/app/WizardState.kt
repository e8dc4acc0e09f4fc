/*
 * Converts the assistant's form values and barrel entries to and from a plain map that can go
 * through JSON, and builds the context map attached to a ticket raised from the assistant. The
 * writer stores each barrel under four snake_case keys. The reader uses the same keys and accepts
 * missing keys, nulls and numbers, so key names must stay identical on both sides.
 * buildTicketContext nests the evaluation date, the profile as overrides, a snapshot of the shown
 * classification and the portable state exactly as passed in.
 */
package fr.pelnerex.app

// État portable de l'assistant (enregistré dans un ticket, relu pour la relance) et contexte de
// signalement.

/** Formulaire + canons → map sérialisable en JSON (`donnee`, `canons`). */
fun toPortableWizardState(donnee: Map<String, String>, canons: List<CanonEntry>): Map<String, Any?> = mapOf(
    "donnee" to LinkedHashMap(donnee),
    "canons" to canons.map { c ->
        mapOf(
            "calibre" to c.calibre,
            "percussion" to c.percussion,
            "canon_type" to c.canonType,
            "canon_mm" to c.canonMm,
        )
    },
)

/** Relit [toPortableWizardState], y compris après un aller-retour JSON (valeurs nulles ou numériques). */
fun fromPortableWizardState(state: Map<String, Any?>): Pair<Map<String, String>, List<CanonEntry>> {
    // Null becomes "". A whole Double or Float loses its fraction, so 30.0 gives "30", while 660.5
    // stays "660.5". Anything else goes through toString, so an Int 1873 gives "1873".
    fun str(v: Any?): String = when (v) {
        null -> ""
        is Double, is Float -> (v as Number).toDouble().let { d -> if (d % 1.0 == 0.0) d.toLong().toString() else d.toString() }
        else -> v.toString()
    }
    // LinkedHashMap keeps the input's key order. Entries with a null key or null value are dropped
    // rather than turned into "", so a JSON "modele": null disappears.
    val donnee = LinkedHashMap<String, String>()
    (state["donnee"] as? Map<*, *>)?.forEach { (k, v) -> if (k != null && v != null) donnee[k.toString()] = str(v) }
    // A missing or non-list `canons` gives an empty list, and elements that are not maps are
    // skipped. A missing barrel key reads as "" through str. Fields not read here keep
    // CanonEntry's defaults.
    val canons = (state["canons"] as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }.map { c ->
        CanonEntry(
            calibre = str(c["calibre"]),
            percussion = str(c["percussion"]),
            canonType = str(c["canon_type"]),
            canonMm = str(c["canon_mm"]),
        )
    }
    return donnee to canons
}

/** Classement affiché au moment du signalement. */
internal fun ticketSnapshot(result: ApiClient.ClassifyResult?, legalDate: String): Map<String, Any?> = mapOf(
    "legal_date" to (result?.legalDate?.takeIf { it.isNotBlank() } ?: legalDate),
    "scenarios" to result?.scenarios.orEmpty().map { s ->
        mapOf(
            "category" to s.category,
            "sub_category" to s.subCategory,
            "matched_rule_id" to s.matchedRuleId,
            "matched_rule_description" to s.matchedRuleDescription,
        )
    },
)

/** Contexte d'un ticket levé depuis l'assistant (arme hors catalogue). */
fun buildTicketContext(
    armModelName: String,
    legalDate: String,
    result: ApiClient.ClassifyResult,
    profile: Map<String, Any?>,
    kind: String,
    hints: Map<String, Any?> = emptyMap(),
    portableState: Map<String, Any?> = emptyMap(),
): Map<String, Any?> {
    // The caller's date wins unless blank. ticketSnapshot still prefers a non-blank
    // result.legalDate, so reeval and snapshot dates can differ when both are set.
    val date = legalDate.ifBlank { result.legalDate }
    // Both arm_model_id entries are null, a blank kind is stored as null, and the profile goes in
    // unchanged as overrides.
    return mapOf(
        "source" to "assistant",
        "arm_model_id" to null,
        "arm_model_name" to armModelName,
        "reeval" to mapOf(
            "arm_model_id" to null,
            "legal_date" to date,
            "overrides" to profile,
            "wizard_kind" to kind.ifBlank { null },
            "hints" to hints,
        ),
        "snapshot" to ticketSnapshot(result, date),
        "wizard_state" to portableState,
    )
}
