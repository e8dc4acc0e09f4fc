/*
 * Checks a weapon profile, held as a map whose "canons" entry is a list of per-barrel maps,
 * against consistency rules described in JSON, and returns one finding per rule that fires.
 * parseRules turns the "rules" array into CoherenceRule values. evaluate then walks each rule's
 * "when" tree through evalPredicate, which hands named checks to evalSpecial. Each predicate
 * yields either a Boolean or a list of canon indices, and asBool reads both as truth values. The
 * object holds only precompiled patterns and constant maps, so calls share no mutable state.
 */
package fr.pelnerex.app

import java.time.LocalDate
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * Police de décision de cohérence du profil d'arme.
 *
 * Le DSL des règles est pur ; seuls deux
 * dispatchers (calibre_is_chasse / calibre_percussion_mismatch) consultent
 * l'index calibre.
 */
object Coherence {

    /**
     * whenJson is the predicate tree that evalPredicate reads; fields and severity are copied
     * unchanged into any finding.
     */
    data class CoherenceRule(
        val id: String,
        val message: String,
        val fields: List<String>,
        val severity: String,
        val whenJson: JSONObject,
    )

    /**
     * canonIndices are positions in the profile's "canons" list that the rule flagged; it is empty
     * for profile-level rules.
     */
    data class CoherenceFinding(
        val ruleId: String,
        val message: String,
        val fields: List<String>,
        val severity: String,
        val canonIndices: List<Int>,
    )

    /**
     * A missing "rules" array gives an empty list, while a rule without "id" makes getString
     * throw. A rule without "when" gets an empty object whose op and criterion are both "", so
     * evalPredicate returns false and that rule never fires.
     */
    fun parseRules(body: JSONObject): List<CoherenceRule> {
        val arr = body.optJSONArray("rules") ?: return emptyList()
        val out = ArrayList<CoherenceRule>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                CoherenceRule(
                    id = o.getString("id"),
                    message = o.optString("message").trim(),
                    fields = jsonStringList(o.optJSONArray("fields")),
                    severity = o.optString("severity", "warning"),
                    whenJson = o.optJSONObject("when") ?: JSONObject(),
                ),
            )
        }
        return out
    }

    /**
     * A null array becomes an empty list; getString throws on any element it cannot read as a
     * string.
     */
    private fun jsonStringList(arr: JSONArray?): List<String> =
        if (arr == null) emptyList()
        else (0 until arr.length()).map { arr.getString(it) }

    // ---- Utilitaires métier ----

    private val CHASSE_NUMBERS = setOf("2", "4", "8", "10", "12", "14", "16", "20", "24", "28", "32", "36", "410")
    /**
     * Group 1 takes one to three digits or ".410" after an optional "cal"/"calibre" prefix, and
     * the match needs a following slash, whitespace, "mag", "magnum" or "x". For example, "7x64"
     * captures "7".
     */
    private val CHASSE_RE = Pattern.compile(
        "(?:\\bcal(?:ibre)?\\s*\\.?\\s*)?(\\d{1,3}|\\.410)\\s*(?:/|\\s|mag|magnum|x)",
        Pattern.CASE_INSENSITIVE,
    )
    /**
     * Fallback for a bare number at the start, such as "12" alone, which CHASSE_RE rejects because
     * nothing follows it.
     */
    private val CHASSE_PREFIX_RE = Pattern.compile("^\\.?(\\d{1,3}|410)\\b")
    /**
     * Case-insensitive and unanchored, so a match anywhere in the calibre string counts.
     */
    private val BLANC_RE = Pattern.compile(
        "\\bblanc\\b|\\bp\\.?a\\.?k\\b|\\bpa\\s|knall|\\bgas\\b",
        Pattern.CASE_INSENSITIVE,
    )

    /**
     * Both regex branches take group 1 of m's first match, so a match anywhere supplies the
     * number. "12/70" yields "12", which is in the set, so the result is true. ".410 mag" yields
     * ".410", which trimStart turns into "410", also true. "9mm" matches neither pattern and
     * returns false. "7x64" yields "7", which is not in the set, so it returns false.
     */
    fun isChasseCalibre(calibre: String?): Boolean {
        if (calibre.isNullOrBlank()) return false
        val c = calibre.lowercase().trim()
        var num: String? = null
        val m = CHASSE_RE.matcher(c)
        if (m.find() && m.start() == 0) {
            num = m.group(1)
        } else if (CHASSE_RE.matcher(c).find()) {
            num = m.group(1)
        }
        if (num == null) {
            val pm = CHASSE_PREFIX_RE.matcher(c)
            if (pm.find() && pm.start() == 0) num = pm.group(1)
        }
        if (num == null) return false
        val key = num.trimStart('.')
        return key in CHASSE_NUMBERS
    }

    fun isCalibreABlanc(calibre: String?): Boolean {
        if (calibre.isNullOrBlank()) return false
        return BLANC_RE.matcher(calibre.lowercase()).find()
    }

    /**
     * Builds the lookup key for calibreIndex. "  Calibre  12/70" becomes "12/70", and null or
     * blank input becomes "".
     */
    internal fun normalizeCalibreKey(s: String?): String {
        if (s.isNullOrBlank()) return ""
        var t = s.lowercase().trim().replace(Regex("^calibre\\s+"), "")
        t = t.replace(Regex("\\s+"), " ")
        return t
    }

    // ---- Moteur ----

    private val PLACEHOLDER_RE = Pattern.compile("\\{([a-z_][a-z0-9_]*)\\}")

    /**
     * Display text for the {usage_label} placeholder; any category not listed here is shown as-is.
     */
    private val USAGE_LABELS = mapOf(
        "alarme_signalisation" to "alarme/signalisation",
        "arme_spectacle" to "spectacle",
    )

    /**
     * Rules are evaluated in order, and each one yields at most one finding. currentYear is a
     * parameter so year checks and {current_year} can be pinned by the caller.
     */
    fun evaluate(
        rules: List<CoherenceRule>,
        profile: Map<String, Any?>,
        calibreIndex: Map<String, Map<String, Any?>> = emptyMap(),
        currentYear: Int = LocalDate.now().year,
    ): List<CoherenceFinding> {
        val out = ArrayList<CoherenceFinding>()
        for (rule in rules) {
            val triggered = evalPredicate(rule.whenJson, profile, null, calibreIndex, currentYear)
            val fired = asBool(triggered) || when (triggered) {
                is List<*> -> triggered.isNotEmpty()
                else -> false
            }
            if (!fired) continue
            val indices = ArrayList<Int>()
            // A list result comes from an any_canon or list-returning special op at the root of
            // the tree.
            if (triggered is List<*>) {
                @Suppress("UNCHECKED_CAST")
                indices.addAll(triggered as List<Int>)
            }
            // Under and/or the root result is a plain Boolean, so the indices are recovered by
            // re-walking the tree. Indices can repeat when several sub-predicates report the same
            // canon.
            if (indices.isEmpty()) {
                indices.addAll(collectCanonIndices(rule.whenJson, profile, calibreIndex, currentYear))
            }
            out.add(
                CoherenceFinding(
                    ruleId = rule.id,
                    message = renderMessage(rule.message, profile, currentYear),
                    fields = rule.fields,
                    severity = rule.severity,
                    canonIndices = indices,
                ),
            )
        }
        return out
    }

    /**
     * Returns a Boolean or a List<Int>. canon is null at profile level; inside the canon ops it is
     * the current barrel map, and leaf criteria then read only from that map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun evalPredicate(
        pred: JSONObject,
        profile: Map<String, Any?>,
        canon: Map<String, Any?>?,
        calibreIndex: Map<String, Map<String, Any?>>,
        currentYear: Int,
    ): Any {
        val op = pred.optString("op", "")
        // Short-circuits on the first false. An empty or missing conditions array counts as true.
        if (op == "and") {
            val arr = pred.optJSONArray("conditions") ?: return true
            for (i in 0 until arr.length()) {
                val sub = arr.getJSONObject(i)
                if (!asBool(evalPredicate(sub, profile, canon, calibreIndex, currentYear))) return false
            }
            return true
        }
        // Short-circuits on the first true. An empty or missing conditions array counts as false.
        if (op == "or") {
            val arr = pred.optJSONArray("conditions") ?: return false
            for (i in 0 until arr.length()) {
                val sub = arr.getJSONObject(i)
                if (asBool(evalPredicate(sub, profile, canon, calibreIndex, currentYear))) return true
            }
            return false
        }

        // Entries that are not maps are dropped, and a missing or non-list "canons" entry gives an
        // empty list.
        val canons = (profile["canons"] as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()

        if (op == "special") {
            return evalSpecial(pred.optString("name", ""), profile, canon, calibreIndex, currentYear)
        }
        // Only canons where the criterion is set are tested, and if none are, the result is false
        // rather than vacuously true.
        if (op == "all_canons_with") {
            val cond = pred.optJSONObject("when") ?: return false
            val crit = pred.optString("criterion", "")
            val flagged = canons.filter { isSet(it[crit]) }
            if (flagged.isEmpty()) return false
            return flagged.all { asBool(evalPredicate(cond, profile, it, calibreIndex, currentYear)) }
        }
        // Mirror of all_canons_with: if no canon has the criterion set, the result is true.
        if (op == "none_canon_with") {
            val cond = pred.optJSONObject("when") ?: return true
            val crit = pred.optString("criterion", "")
            val flagged = canons.filter { isSet(it[crit]) }
            if (flagged.isEmpty()) return true
            return flagged.none { asBool(evalPredicate(cond, profile, it, calibreIndex, currentYear)) }
        }
        // Returns the matching indices instead of a Boolean, so an empty list means nothing
        // matched.
        if (op == "any_canon") {
            val cond = pred.optJSONObject("when") ?: return emptyList<Int>()
            val idxs = ArrayList<Int>()
            for ((i, c) in canons.withIndex()) {
                if (asBool(evalPredicate(cond, profile, c, calibreIndex, currentYear))) idxs.add(i)
            }
            return idxs
        }

        val crit = pred.optString("criterion", "")
        if (crit.isEmpty()) return false
        // Reading canon ?: profile means a leaf inside a canon op cannot see profile-level fields.
        val value = (canon ?: profile)[crit]
        return when (op) {
            "set" -> isSet(value)
            "unset" -> !isSet(value)
            "==" -> coerce(value) == coerce(pred.opt("value"))
            "!=" -> coerce(value) != coerce(pred.opt("value"))
            "<", ">", "<=", ">=" -> compareNumeric(op, value, pred.opt("value"))
            "in" -> jsonListToAny(pred.optJSONArray("values")).contains(coerce(value))
            "not_in" -> isSet(value) && !(jsonListToAny(pred.optJSONArray("values")).contains(coerce(value)))
            else -> false
        }
    }

    /**
     * Any unknown name returns false.
     */
    private fun evalSpecial(
        name: String,
        profile: Map<String, Any?>,
        canon: Map<String, Any?>?,
        calibreIndex: Map<String, Map<String, Any?>>,
        currentYear: Int,
    ): Any {
        when (name) {
            "calibre_is_chasse" -> {
                // This check needs a canon context; at profile level canon is null, so the result
                // is false.
                val cal = canon?.get("calibre") as? String
                if (!isSet(cal)) return false
                val meta = calibreIndex[normalizeCalibreKey(cal)]
                return meta?.get("is_chasse") == true
            }
            "calibre_is_live" -> {
                val cal = canon?.get("calibre") as? String
                return isSet(cal) && !isCalibreABlanc(cal)
            }
            "calibre_percussion_mismatch" -> {
                // This check ignores canon and scans every barrel of the profile. A calibre
                // missing from the index, or one without a "percussion" string, never flags.
                val canons = (profile["canons"] as? List<*>)?.mapNotNull { it as? Map<String, Any?> }
                    ?: return emptyList<Int>()
                val idxs = ArrayList<Int>()
                for ((i, c) in canons.withIndex()) {
                    val cal = c["calibre"] as? String
                    val perc = c["percussion"] as? String
                    if (!isSet(cal) || !isSet(perc)) continue
                    val meta = calibreIndex[normalizeCalibreKey(cal)]
                    val allowed = meta?.get("percussion") as? String
                    if (allowed != null && allowed != perc) idxs.add(i)
                }
                return idxs
            }
            "canon_mm_gt_longueur_totale" -> {
                // Only true Number values compare; numeric strings return false. For example, a
                // 950 canon_mm against a 900 longueur_totale_mm gives true.
                val longueur = profile["longueur_totale_mm"]
                val canonMm = canon?.get("canon_mm")
                if (!isSet(longueur) || !isSet(canonMm)) return false
                val longueurD = (longueur as? Number)?.toDouble() ?: return false
                val canonD = (canonMm as? Number)?.toDouble() ?: return false
                return canonD > longueurD
            }
            "annee_modele_in_future" -> {
                // Accepts a Number or an integer string, and anything else returns false. A model
                // year one above currentYear returns true.
                val v = profile["annee_modele"] ?: return false
                if (!isSet(v)) return false
                val n = (v as? Number)?.toInt() ?: (v as? String)?.toIntOrNull() ?: return false
                return n > currentYear
            }
        }
        return false
    }

    /**
     * Only any_canon and list-returning specials produce indices, and and/or concatenate their
     * children's indices in order.
     */
    private fun collectCanonIndices(
        pred: JSONObject,
        profile: Map<String, Any?>,
        calibreIndex: Map<String, Map<String, Any?>>,
        currentYear: Int,
    ): List<Int> {
        val op = pred.optString("op", "")
        if (op == "and" || op == "or") {
            val arr = pred.optJSONArray("conditions") ?: return emptyList()
            val idxs = ArrayList<Int>()
            for (i in 0 until arr.length()) {
                idxs.addAll(
                    collectCanonIndices(arr.getJSONObject(i), profile, calibreIndex, currentYear),
                )
            }
            return idxs
        }
        if (op == "any_canon") {
            val res = evalPredicate(pred, profile, null, calibreIndex, currentYear)
            @Suppress("UNCHECKED_CAST")
            return res as? List<Int> ?: emptyList()
        }
        if (op == "special") {
            // This runs with a null canon, so specials that need a canon yield false here and
            // contribute nothing.
            val res = evalSpecial(pred.optString("name", ""), profile, null, calibreIndex, currentYear)
            @Suppress("UNCHECKED_CAST")
            return res as? List<Int> ?: emptyList()
        }
        return emptyList()
    }

    /**
     * Placeholders are {key} with lowercase names. A key missing from the profile renders as "",
     * and trimming removes whitespace left at the ends.
     */
    private fun renderMessage(template: String, profile: Map<String, Any?>, currentYear: Int): String {
        val matcher = PLACEHOLDER_RE.matcher(template)
        val out = StringBuffer()
        while (matcher.find()) {
            val key = matcher.group(1) ?: continue
            val v = when (key) {
                "current_year" -> currentYear.toString()
                "usage_label" -> {
                    val cat = profile["arm_category_functionnelle"] as? String
                    USAGE_LABELS[cat] ?: cat
                }
                else -> profile[key]?.toString()
            }
            // quoteReplacement stops "$" or "\" in profile values from being read as group
            // references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(v ?: ""))
        }
        matcher.appendTail(out)
        return out.toString().trim()
    }

    // ---- Primitives de comparaison (None false) ----

    private fun isSet(v: Any?): Boolean = !(v == null || (v is String && v.isBlank()))

    /**
     * Used to read every predicate result. Zero, blank strings, empty lists and other object types
     * count as false.
     */
    private fun asBool(v: Any?): Boolean = when (v) {
        null -> false
        is Boolean -> v
        is List<*> -> v.isNotEmpty()
        is Number -> v.toDouble() != 0.0
        is String -> v.isNotBlank()
        else -> false
    }

    /**
     * Only "true" or "false" in any case become Booleans, so "True" equals a JSON true; every
     * other value passes through unchanged.
     */
    private fun coerce(v: Any?): Any? {
        if (v is String) {
            val l = v.lowercase()
            if (l == "true") return true
            if (l == "false") return false
        }
        return v
    }

    /**
     * A value that cannot be read as a number, including an unset one, on either side returns
     * false.
     */
    private fun compareNumeric(op: String, a: Any?, b: Any?): Boolean {
        val na = (a as? Number)?.toDouble() ?: (a as? String)?.toDoubleOrNull() ?: return false
        val nb = (b as? Number)?.toDouble() ?: (b as? String)?.toDoubleOrNull() ?: return false
        return when (op) {
            "<" -> na < nb
            ">" -> na > nb
            "<=" -> na <= nb
            ">=" -> na >= nb
            else -> false
        }
    }

    /**
     * Elements are returned as org.json gives them, without coerce.
     */
    private fun jsonListToAny(arr: JSONArray?): List<Any> =
        if (arr == null) emptyList()
        else (0 until arr.length()).map { arr.get(it) }
}
